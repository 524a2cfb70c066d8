package com.torletro.util;

import android.util.Log;

/**
 * Loads the app's native libraries by name ("av" loads libav.so).
 */
public final class NativeLibraryLoader {
    private static final String TAG = NativeLibraryLoader.class.getSimpleName();

    private NativeLibraryLoader() {
    }

    /**
     * Loads each library in order. A library that is missing or cannot be linked is logged and
     * skipped, so the rest still load and the app keeps running where a library does not exist;
     * only code that calls into it will fail.
     */
    public static void loadLibraries(String... names) {
        for (String name : names) {
            try {
                System.loadLibrary(name);
            } catch (UnsatisfiedLinkError | SecurityException e) {
                Log.w(TAG, "Cannot load native library " + name + ": " + e);
            }
        }
    }
}
