package com.torletro.util;

import android.util.Log;

import java.io.Closeable;

/**
 * Closing streams, readers, cursors and descriptors in finally blocks.
 */
public final class IoUtil {
    private static final String TAG = IoUtil.class.getSimpleName();

    private IoUtil() {
    }

    /**
     * Closes the resource if it is not null. Any failure while closing is logged and swallowed, so
     * this never throws.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            Log.w(TAG, "Cannot close " + closeable, e);
        }
    }
}
