package com.torletro.cesar.util;

import android.os.StatFs;
import android.util.Log;

/**
 * Storage checks made before writing projects and produced movies.
 */
public final class CodecPolicy {
    private static final String TAG = CodecPolicy.class.getSimpleName();

    private CodecPolicy() {
    }

    /**
     * Free bytes that an app may use on the file system holding path (a folder or a file). 0 when
     * the path cannot be read.
     */
    public static long getAvailableBytes(String path) {
        try {
            return new StatFs(path).getAvailableBytes();
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Cannot read free space of " + path, e);
            return 0L;
        }
    }
}
