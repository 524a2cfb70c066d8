/*
 * Base for splash background work. Subclasses do their job in doInBackground, and when it ends the
 * listener, if one is set, receives this task on the main thread.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.splash;

import android.os.AsyncTask;

abstract class SplashTask extends AsyncTask<Void, Void, Void> {
    public interface SplashTaskListener {
        void onTaskFinished(SplashTask task);
    }

    /**
     * While this stays null, completion is reported to no one.
     */
    protected SplashTaskListener listener = null;

    protected void onTaskComplete(Void result) {
        if (this.listener != null) {
            this.listener.onTaskFinished(SplashTask.this);
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        onTaskComplete(result);
    }
}
