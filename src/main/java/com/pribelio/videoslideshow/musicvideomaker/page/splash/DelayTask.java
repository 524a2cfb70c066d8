/*
 * Splash task that only sleeps for one second on its background thread, so the splash lasts at
 * least that long.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.splash;

import android.os.SystemClock;

final class DelayTask extends SplashTask {
    private final long delayMillis;

    DelayTask() {
        this.delayMillis = 1000;
    }

    @Override
    protected Void doInBackground(Void... params) {
        SystemClock.sleep(this.delayMillis);
        return null;
    }
}
