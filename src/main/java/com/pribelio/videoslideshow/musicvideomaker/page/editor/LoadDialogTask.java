/*
 * Creates and shows the loader's progress dialog on the UI thread before the mapping request runs,
 * at step 1 of 2 and not cancelable. It stores the dialog in loader.dialog, which later callbacks
 * update and dismiss.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import com.pribelio.videoslideshow.musicvideomaker.widget.DualProgressDialog;

final class LoadDialogTask implements Runnable {
    final StickerResourceLoader loader;

    LoadDialogTask(StickerResourceLoader loader) {
        this.loader = loader;
    }

    public void run() {
        loader.dialog = new DualProgressDialog(loader.host.getContext());
        loader.dialog.show();
        loader.dialog.setTitleText(loader.toolbarTitle)
                .setMajorMessage(loader.downloadingText)
                .setMajorProgress(1, 2)
                .setCancelable(false);
    }
}
