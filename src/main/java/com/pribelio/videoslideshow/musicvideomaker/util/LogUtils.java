/*
 * Offers static logging entry points for setup, messages, values and errors, but every method body
 * is empty, so calling any of them has no effect.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import android.content.Context;

public class LogUtils
{
    private static final String TAG;

    static {
        TAG = LogUtils.class.getSimpleName();
    }

    public static void initialize(final Context context) {
    }

    public static void logMessage(final String s) {
    }

    public static void logValue(final String s, final Object o) {
    }

    public static void logError(final Throwable t) {
    }
}
