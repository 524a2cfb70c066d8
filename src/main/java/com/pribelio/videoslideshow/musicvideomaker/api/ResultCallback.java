package com.pribelio.videoslideshow.musicvideomaker.api;

/**
 * In the callbacks shown, T_Cancel is Void, so onCancel receives null.
 */
public interface ResultCallback <T_Result, T_Error, T_Cancel> {
    /**
     * Called when a asynchronous task succeeded.
     */
    void onResult(T_Result result);

    /**
     * Called when a asynchronous task failed.
     */
    void onError(T_Error error);

    /**
     * Called when a asynchronous task was canceled.
     */
    void onCancel(T_Cancel result);

}
