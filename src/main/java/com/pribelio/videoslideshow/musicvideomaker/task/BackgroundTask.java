/*
 * Runs a BaseTask off the main thread through AsyncTask and reports the outcome to an optional
 * callback. runTask returns null on success or the caught exception on failure, and onPostExecute
 * branches on that value to call onResult or onError. A cancelled run reports onCancel instead.
 */
package com.pribelio.videoslideshow.musicvideomaker.task;

import android.os.AsyncTask;

import com.torletro.util.ErrorLog;
import com.pribelio.videoslideshow.musicvideomaker.api.BaseTask;
import com.pribelio.videoslideshow.musicvideomaker.api.ResultCallback;

public class BackgroundTask extends AsyncTask {
    private static final String TAG = BackgroundTask.class.getSimpleName();
    private final BaseTask task;
    private final Callback callback;

    public BackgroundTask(BaseTask task, Callback callback) {
        this.task = task;
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // Whatever is returned here arrives as ret in onPostExecute.
        return runTask();
    }

    // Returns the exception thrown by the task, or null on success.
    private Exception runTask() {
        try {
            ErrorLog.info(TAG, "run mTask: " + task);
            task.run();
            ErrorLog.info(TAG, "run done: " + task);
            return null;
        } catch (Exception e) {
            ErrorLog.error(TAG, "Exception: " + e);
            return e;
        }
    }

    @Override
    protected void onPostExecute(Object ret) {
        // Null means success; any other value is the Exception returned by runTask, so the cast
        // below holds.
        if (ret == null) {
            ErrorLog.info(TAG, "mCallback.complete");
            if (callback != null)
                callback.onResult(null);
        } else {
            ErrorLog.error(TAG, "mCallback.error");
            if (callback != null)
                callback.onError((Exception) ret);
        }
    }

    @Override
    protected void onCancelled() {
        // AsyncTask calls this instead of onPostExecute once the task is cancelled, so neither
        // onResult nor onError is called.
        if (callback != null)
            callback.onCancel(null);
    }

    public interface Callback extends ResultCallback<Void, Exception, Void> {
    }
}
