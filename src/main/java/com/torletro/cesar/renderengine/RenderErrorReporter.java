package com.torletro.cesar.renderengine;

import android.util.Log;

/**
 * Where the parts of the render engine report what went wrong while decoding, drawing or
 * producing. A report goes to the log with its code, what the engine was doing and its cause.
 */
public final class RenderErrorReporter {
    private static final String TAG = RenderErrorReporter.class.getSimpleName();

    private RenderErrorReporter() {
    }

    /** What went wrong. */
    public enum RenderErrorCode {
        MEDIA_ERROR_UNSUPPORTED,
        MEDIA_ERROR_OPEN_GL,
        MEDIA_ERROR_NO_ENCODER,
        MEDIA_NOT_FOUND,
        STORAGE_FULL,
        MEDIA_ERROR_IO,
    }

    /** What the engine was doing when it went wrong. */
    public enum ErrorContext {
        EXTRA_NONE,
        EXTRA_SEEK,
    }

    /** An error of the render engine, with the error that caused it. */
    public static final class RenderError extends Exception {
        public final RenderErrorCode code;
        public final String description;
        /** The codec or the missing file behind the error, where known. */
        public String mediaInfo;

        private RenderError(RenderErrorCode code, ErrorContext context, String description, Throwable cause) {
            super(code + " (" + context + "): " + description, cause);
            this.code = code;
            this.description = description;
        }
    }

    public static RenderError createError(RenderErrorCode code, ErrorContext context, String description, Throwable cause) {
        return new RenderError(code, context, description, cause);
    }

    public static void report(RenderError error) {
        Log.e(TAG, error.getMessage() + (error.mediaInfo != null ? ", media: " + error.mediaInfo : ""), error.getCause());
    }

    public static void report(Throwable error) {
        Log.e(TAG, "Render failed", error);
    }
}
