/*
 * Runs on the UI thread after the mapping reply is handled. With nothing missing it closes the
 * loader's dialog; otherwise it resets the major progress to 0 of the missing count, which
 * UpdateProgressTask then advances.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

final class DismissProgressTask implements Runnable {
    final MappingCallback callback;
    final int missingCount;

    DismissProgressTask(MappingCallback callback, int missingCount) {
        this.callback = callback;
        this.missingCount = missingCount;
    }

    @Override
    public void run() {
        if (missingCount == 0)
            callback.loader.dialog.dismiss();
        else
            callback.loader.dialog.setMajorProgress(0, missingCount);
    }
}
