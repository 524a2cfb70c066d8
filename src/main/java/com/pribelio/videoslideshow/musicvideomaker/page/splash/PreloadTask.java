package com.pribelio.videoslideshow.musicvideomaker.page.splash;

import android.content.Context;
import android.os.SystemClock;

import com.pribelio.videoslideshow.musicvideomaker.util.DeviceCapabilityDetector;
import com.pribelio.videoslideshow.musicvideomaker.util.LogUtils;

/**
 * The launch-time work of the app: starts the logger and the device's encoder capability probe,
 * then sleeps 300 ms on an executor thread, away from the UI thread.
 */
class PreloadTask extends SplashTask {
    private static final String TAG = PreloadTask.class.getSimpleName();
    private final Context context;

    PreloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... params) {
        LogUtils.initialize(context);
        // The probe runs on in the background after the splash has left; its steps go to the
        // main thread.
        DeviceCapabilityDetector.runDetection();
        SystemClock.sleep(300L);
        return null;
    }
}
