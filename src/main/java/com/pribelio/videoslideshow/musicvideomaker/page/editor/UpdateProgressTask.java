/*
 * Advances the shared dialog's major progress bar by one per finished download and shows the
 * percentage in the minor message. For example, with a max of 3, progress 2 shows 2 * 100 / 3 =
 * 66, written as "66%" because integer division truncates.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import android.widget.ProgressBar;

import com.pribelio.videoslideshow.musicvideomaker.widget.DualProgressDialog;

import java.util.Locale;

final class UpdateProgressTask implements Runnable {
    final FileDownloadCallback callback;

    UpdateProgressTask(FileDownloadCallback callback) {
        this.callback = callback;
    }

    public void run() {
        DualProgressDialog dialog = callback.loader.dialog;
        ProgressBar bar = dialog.majorProgress;
        bar.setProgress(bar.getProgress() + 1);
        if (bar == dialog.majorProgress) {
            dialog.minorMessage.setText(String.format(Locale.US, "%d%%",
                    Integer.valueOf(bar.getProgress() * 100 / bar.getMax())));
        }
    }
}
