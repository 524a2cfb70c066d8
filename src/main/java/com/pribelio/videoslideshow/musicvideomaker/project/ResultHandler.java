/*
 * Adapts ResultCallback to two abstract hooks, onResult and onError, and keeps any Exception they
 * throw from leaving the delivery call. Such exceptions are logged, and a NullPointerException is
 * also reported through LogUtils. That report includes the subclass's generic supertype, the
 * handler and the value being delivered. Subclasses pass their Handler up to the ResultCallback
 * constructor.
 */
package com.pribelio.videoslideshow.musicvideomaker.project;

import android.os.Handler;
import android.util.Log;

import com.torletro.util.ResultCallback;
import com.pribelio.videoslideshow.musicvideomaker.util.LogUtils;

public abstract class ResultHandler<C, E> extends ResultCallback<C, E> {
    public ResultHandler(Handler handler) {
        super(handler);
    }

    @Override
    public final void deliverResult(C c) {
        try {
            this.onResult(c);
        } catch (Exception ex) {
            if (ex instanceof NullPointerException) {
                // getGenericSuperclass includes the type arguments, for example
                // ResultHandler<ProjectInfo, ProjectErrorCode>, which tells which kind of callback
                // failed.
                String errorMsg = this.getClass().getGenericSuperclass() + "\nhandler = " + this.handler + "\nresult = " + c;
                LogUtils.logError(new NullPointerException(errorMsg));
            }
            Log.e("PjResultCallback", "complete throws : " + ex);
        }
    }

    @Override
    public final void deliverError(E e) {
        try {
            this.onError(e);
        } catch (Exception ex) {
            if (ex instanceof NullPointerException) {
                String errorMsg = this.getClass().getGenericSuperclass() + "\nhandler = " + this.handler + "\nerror = " + e;
                LogUtils.logError(new NullPointerException(errorMsg));
            }
            Log.e("PjResultCallback", "error throws : " + ex);
        }
    }

    public abstract void onResult(C c);

    public abstract void onError(E e);
}
