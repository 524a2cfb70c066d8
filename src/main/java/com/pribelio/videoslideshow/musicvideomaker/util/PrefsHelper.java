/*
 * Reads and writes booleans, strings and longs in one SharedPreferences file. Writes are saved in
 * the background with apply. A missing key yields the caller's default, or false for booleans.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

import android.content.Context;

public abstract class PrefsHelper
{

    /**
     * Every method opens this same file in mode 0, which keeps it private to the app.
     */
    private static final String PREF_NAME = "ACD_ANDROID_SETTING";

    /**
     * Any null argument turns this into a silent no-op rather than an error.
     */
    public static void saveBoolean(String s, Boolean boolean1, Context context)
    {
        if(s != null && boolean1 != null && context != null)
        {
            context.getSharedPreferences(PREF_NAME, 0).edit().putBoolean(s, boolean1).apply();
        }
    }

    /**
     * Only the default and the context are checked, so a null key is passed straight to
     * SharedPreferences.
     */
    public static String loadString(String s, String s1, Context context)
    {
        if(s1 == null || context == null)
        {
            throw new NullPointerException("Parameter can not be null.");
        } else
        {
            return context.getSharedPreferences(PREF_NAME, 0).getString(s, s1);
        }
    }

    /**
     * A key that was never saved reads as false.
     */
    public static boolean loadBoolean(String s, Context context)
    {
        if(s == null || context == null)
        {
            throw new NullPointerException("Parameter can not be null.");
        } else
        {
            return Boolean.valueOf(context.getSharedPreferences(PREF_NAME, 0).getBoolean(s, false));
        }
    }

    public static void saveLong(String s, Long long1, Context context)
    {
        if(s != null && context != null)
        {
            context.getSharedPreferences(PREF_NAME, 0).edit().putLong(s, long1).apply();
        }
    }

    /**
     * Unlike the other loads, a null key or context raises IllegalArgumentException here.
     */
    public static Long loadLong(String s, Long long1, Context context)
    {
        if(s == null || context == null)
        {
            throw new IllegalArgumentException("Parameter can not be null.");
        } else
        {
            return Long.valueOf(context.getSharedPreferences(PREF_NAME, 0).getLong(s, long1.longValue()));
        }
    }
}
