package com.torletro.cesar.util;

import android.media.MediaFormat;
import android.os.StatFs;
import android.util.Log;

import com.torletro.media.codec.CodecUtils;

/**
 * Storage checks made before writing projects and produced movies, and the choice between the
 * device's decoders and the software one.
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

    /**
     * True when a track of this format is to be decoded in software: once an earlier decoder of
     * the same source went to software, or when the device has no decoder for its MIME type.
     */
    public static boolean shouldUseSoftware(MediaFormat format, boolean previousDecision) {
        return previousDecision || CodecUtils.findCodecInfos(format.getString(MediaFormat.KEY_MIME)).isEmpty();
    }
}
