/*
 * Shows a failure toast on the UI thread and closes the loader's dialog if one exists. A
 * SocketException gets the connect-failure message; any other exception, null included, gets the
 * generic download failure message.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;

import java.net.SocketException;

final class ShowErrorTask implements Runnable {
    final StickerResourceLoader loader;
    final Exception exception;

    ShowErrorTask(StickerResourceLoader loader, Exception exception) {
        this.loader = loader;
        this.exception = exception;
    }

    @Override
    public void run() {
        if (exception instanceof SocketException)
            App.showToast(R.string.network_connect_to_server_fail);
        else
            App.showToast(R.string.download_fail);
        if (loader.dialog != null)
            loader.dialog.dismiss();
    }
}
