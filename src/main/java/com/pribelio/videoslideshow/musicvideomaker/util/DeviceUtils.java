/*
 * Static device helpers: a tap debouncer whose single timestamp is shared by every caller, screen
 * size lookups through the app context's window manager with fixed fallbacks, a pixel-to-dp
 * conversion, and a model-name check.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.pribelio.videoslideshow.musicvideomaker.App;

public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getSimpleName();

    /**
     * Time of the last tap that isDoubleClick accepted. Every caller in the process shares it.
     */
    private static volatile long lastClickTime = 0;

    /**
     * A tap within 700 ms of the last accepted tap returns true and does not move the timestamp.
     * For taps at 0, 500 and 900 ms the results are false, true, false. The absolute difference
     * also counts a clock stepped back by under 700 ms as a double.
     */
    public static boolean isDoubleClick() {
        long currentTime = System.currentTimeMillis();
        if (Math.abs(currentTime - lastClickTime) < 700L) {
            return true;
        }
        lastClickTime = currentTime;
        return false;
    }

    public static int getScreenWidth() {
        // 1920 is returned when any step of the lookup throws.
        int screenWidth = 1920;
        try {
            Display display = ((WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            screenWidth = displayMetrics.widthPixels;
        } catch (Throwable t) {
        }
        return screenWidth;
    }

    public static int getScreenHeight() {
        // 1200 is returned when any step of the lookup throws.
        int screenHeight = 1200;
        try {
            Display display = ((WindowManager) App.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            display.getMetrics(displayMetrics);
            screenHeight = displayMetrics.heightPixels;
        } catch (Throwable t) {
        }
        return screenHeight;
    }

    public static float pxToDp(float px) {
        DisplayMetrics displayMetrics = App.getAppResources().getDisplayMetrics();
        // densityDpi divided by 160 is the scale. At 480 dpi the scale is 3, so 300 px becomes 100
        // dp.
        return px / (displayMetrics.densityDpi / 160f);
    }

    // true only when the model name mentions "Nexus" or "Android SDK"
    public static boolean isEmulator() {
        if ((Build.MODEL.contains("Nexus") || Build.MODEL.contains("Android SDK"))) {
            return true;
        }
        return false;
    }
}
