package com.pribelio.videoslideshow.musicvideomaker.api;

/**
 * Unlike ResultCallback, onCancel takes no argument. Progress values come through onProgress.
 */
public interface ProgressCallback<T_Result, T_Error, T_Cancel, T_Progress> {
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
    void onCancel();

    /**
     * Called as progress updates are received.
     *
     * @param progress
     *     value of the current progress.
     */
    void onProgress(T_Progress progress);
}
