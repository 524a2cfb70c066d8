package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The timeline's zoom (it has nothing to do with ads): scale is the microseconds per pixel, which a
 * pinch keeps between minScale and maxScale, both derived from half the screen's longer side.
 * Listeners hear of each scale change and of the end of a pinch.
 */
final public class AdSizeCalculator {
    private final double baseScale;
    public double scale = 0;

    final double minScale;
    final double maxScale;

    final List<Listener> listeners = new ArrayList<>();

    public AdSizeCalculator(Context context, double baseScale) {
        this.scale = baseScale;
        this.baseScale = baseScale;

        // Half the longer side, with 960 used when that half comes out as 0. The divisions are
        // integer divisions before widening. For a 1920px screen: 2200000 / 960 = 2291 and
        // 660000000 / 960 = 687500.
        int screenSize = getScreenSize(context) / 2;
        if (screenSize == 0) screenSize = 960;
        minScale = 2200000 / screenSize;
        maxScale = 660000000 / screenSize;
    }

    /**
     * Longer screen side in pixels; 1920 if any step throws.
     */
    private static int getScreenSize(Context context) {
        int one = 1920;
        try {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);

            one = Math.max(outMetrics.widthPixels, outMetrics.heightPixels);
        } catch (Throwable ignored) {
        }
        return one;
    }

    /**
     * Told when the scale changes during a pinch and when the pinch ends.
     */
    interface Listener {
        void onScaleChanged();

        void onViewportChanged();
    }
}
