package com.torletro.cesar.renderengine;

import android.util.Log;

import com.torletro.cesar.playback.PlaybackController;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Where the parts of the render engine report what went wrong while decoding, drawing or
 * producing. A report goes to the log with its code, what the engine was doing and its cause.
 */
public final class RenderErrorReporter {
    private static final String TAG = RenderErrorReporter.class.getSimpleName();

    /** Set by PlaybackController.setFailureCallback: told of every error that is not filtered. */
    public static PlaybackController.FailureCallback failureCallback;
    /** Set by PlaybackController.setRenderFilter: an error it applies to goes no further. */
    public static PlaybackController.RenderFilter renderFilter;
    /** The controller that set the filter. */
    public static WeakReference<PlaybackController> controller;

    private static final List<ErrorListener> listeners = new CopyOnWriteArrayList<ErrorListener>();

    private RenderErrorReporter() {
    }

    /** An engine or producer that stops on the errors of its parts while it runs. */
    public interface ErrorListener {
        void onError(RenderError error);
    }

    public static void addListener(ErrorListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(ErrorListener listener) {
        listeners.remove(listener);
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
        PlaybackController.RenderFilter filter = renderFilter;
        if (filter != null && filter.applyFilter(error)) {
            return;
        }
        for (ErrorListener listener : listeners) {
            listener.onError(error);
        }
        PlaybackController.FailureCallback callback = failureCallback;
        if (callback != null) {
            callback.onFailure(error);
        }
    }

    /** A failure with no code of its own (a render thread that stopped on it) counts as an I/O error. */
    public static void report(Throwable error) {
        report(error instanceof RenderError ? (RenderError) error
                : createError(RenderErrorCode.MEDIA_ERROR_IO, ErrorContext.EXTRA_NONE, String.valueOf(error), error));
    }
}
