package com.torletro.util;

import android.os.Handler;

/**
 * Receives the outcome of background work: one result or one error. The worker calls postResult
 * or postError from any thread; the outcome is delivered on the handler's thread, or at once on
 * the calling thread when there is no handler.
 *
 * @param <C> the result type
 * @param <E> the error type
 */
public abstract class ResultCallback<C, E> {
    protected final Handler handler;

    public ResultCallback() {
        this(null);
    }

    public ResultCallback(Handler handler) {
        this.handler = handler;
    }

    public final void postResult(final C result) {
        if (handler == null) {
            deliverResult(result);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliverResult(result);
            }
        });
    }

    public final void postError(final E error) {
        if (handler == null) {
            deliverError(error);
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                deliverError(error);
            }
        });
    }

    public abstract void deliverResult(C result);

    public abstract void deliverError(E error);
}
