package com.torletro.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * Closing streams, readers, cursors and descriptors in finally blocks, and reading a stream as text.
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

    /**
     * Reads the stream to its end as UTF-8 text. The caller closes the stream.
     */
    public static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
