/*
 * Sets the dialog's main message back to the downloading text on the UI thread each time a
 * download starts; loader.dialog must already exist.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

final class ShowDownloadDialogTask implements Runnable {
    final StickerResourceLoader loader;

    ShowDownloadDialogTask(StickerResourceLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.dialog.setMajorMessage(loader.downloadingText);
    }
}
