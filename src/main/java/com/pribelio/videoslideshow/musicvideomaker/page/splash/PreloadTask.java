package com.pribelio.videoslideshow.musicvideomaker.page.splash;

import android.content.Context;
import android.os.SystemClock;

/**
 * Sleeps 300 ms on an executor thread, away from the UI thread.
 */
class PreloadTask extends SplashTask {
    private static final String TAG = PreloadTask.class.getSimpleName();
    private final Context context;

    PreloadTask(Context context) {
        this.context = context;
    }

    // Completion of this task is not reported to the listener
    @Override
    protected void onTaskComplete(Void result) {}

    @Override
    protected Void doInBackground(Void... params) {
        SystemClock.sleep(300L);
        return null;
    }
}
