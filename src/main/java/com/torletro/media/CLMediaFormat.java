/*
 * Sorts a format into video or audio by its MIME prefix; the shared check answers false for a null
 * format, a missing MIME key or a null value.
 */
package com.torletro.media;

import android.media.MediaFormat;

/**
 * Tells a track's kind from the MIME type of its format.
 */
public final class CLMediaFormat {
    private CLMediaFormat() {
    }

    public static boolean isVideo(MediaFormat format) {
        return hasMimePrefix(format, "video/");
    }

    public static boolean isAudio(MediaFormat format) {
        return hasMimePrefix(format, "audio/");
    }

    private static boolean hasMimePrefix(MediaFormat format, String prefix) {
        if (format == null || !format.containsKey(MediaFormat.KEY_MIME)) {
            return false;
        }
        String mime = format.getString(MediaFormat.KEY_MIME);
        // startsWith is case-sensitive, so "Video/avc" counts as neither.
        return mime != null && mime.startsWith(prefix);
    }
}
