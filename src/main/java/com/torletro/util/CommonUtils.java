package com.torletro.util;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small pure helpers shared by the app and the engine: text checks, a null-safe equals, time and
 * duration labels, file-name stamps and keys, and memory figures for error messages.
 */
public final class CommonUtils {
    private static final String TAG = CommonUtils.class.getSimpleName();

    private CommonUtils() {
    }

    /**
     * True for null and for text of length 0. Blank text such as " " is not empty.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Null-safe equals: two nulls are equal, null and non-null are not. Two CharSequences are
     * compared by their characters, so a String equals a Spanned holding the same text (as
     * TextView.getText() may return either).
     */
    public static boolean isEqual(Object a, Object b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        if (a instanceof CharSequence && b instanceof CharSequence) {
            return a.toString().equals(b.toString());
        }
        return a.equals(b);
    }

    /**
     * A local date-time stamp with one-second resolution, e.g. "20170123_142501", safe to use in
     * file names. Calls within the same second give the same stamp.
     */
    public static String formatFileTimestamp(long ms) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date(ms));
    }

    /**
     * Formats milliseconds as "m:ss", or "h:mm:ss" from one hour up; e.g. 185000 gives "3:05".
     * Partial seconds are dropped and negative values show as "0:00".
     */
    public static String formatTime(long ms) {
        long totalSeconds = Math.max(0L, ms) / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }

    /**
     * Formats milliseconds as "mm:ss", or "hh:mm:ss" from one hour up; e.g. 65000 gives "01:05".
     * Negative values show as "00:00". The editor's formatSeconds hands in its microseconds / 1000.
     */
    public static String formatDuration(long ms) {
        long totalSeconds = Math.max(0L, ms / 1000L);
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;
        if (hours > 0L) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * Logs the free space found when a write came out empty, so a full disk shows in the log.
     */
    public static void logAvailableBytes(long availableBytes) {
        Log.w(TAG, "Available bytes: " + availableBytes);
    }

    /**
     * Builds a key that is safe as a file name from any parts: the lower-case hex MD5 of the parts
     * joined by '\n' (null parts count as ""). The same parts always give the same key.
     */
    public static String makeKey(String... parts) {
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                joined.append('\n');
            }
            if (parts[i] != null) {
                joined.append(parts[i]);
            }
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(joined.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform has MD5; fall back to the hash code all the same.
            return Integer.toHexString(joined.toString().hashCode());
        }
    }

    /**
     * Describes the Java heap for out-of-memory messages, e.g. "Memory used:12MB free:4MB
     * total:16MB max:192MB".
     */
    public static String getMemoryInfo() {
        Runtime runtime = Runtime.getRuntime();
        long total = runtime.totalMemory();
        long free = runtime.freeMemory();
        return "Memory used:" + toMegabytes(total - free) + "MB free:" + toMegabytes(free)
                + "MB total:" + toMegabytes(total) + "MB max:" + toMegabytes(runtime.maxMemory()) + "MB";
    }

    private static long toMegabytes(long bytes) {
        return bytes / (1024L * 1024L);
    }
}
