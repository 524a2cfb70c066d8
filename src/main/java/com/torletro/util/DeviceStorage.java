package com.torletro.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

/**
 * Device state checks: low memory and the developer option that finishes every activity once
 * the user leaves it.
 */
public final class DeviceStorage {
    private static final String TAG = DeviceStorage.class.getSimpleName();

    private DeviceStorage() {
    }

    /**
     * Called after an OutOfMemoryError was caught and a fallback used: logs the heap figures and
     * asks the VM to collect garbage before the next allocation.
     */
    public static void onOutOfMemory() {
        Log.w(TAG, "Out of memory. " + CommonUtils.getMemoryInfo());
        System.gc();
    }

    /**
     * True when the developer option "Don't keep activities" is on. Activities are then destroyed
     * as soon as the user leaves them, which ends a running production and loses the page that
     * waits for a rewarded ad.
     */
    @SuppressWarnings("deprecation")
    public static boolean isDevOptionEnabled(Context context) {
        if (Build.VERSION.SDK_INT >= 17) {
            return Settings.Global.getInt(context.getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
        }
        return Settings.System.getInt(context.getContentResolver(), Settings.System.ALWAYS_FINISH_ACTIVITIES, 0) != 0;
    }
}
