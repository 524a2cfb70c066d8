/*
 * Handles one download's outcome. On success it advances the progress bar, unzips the ".dzp"
 * archive into the folder named by dropping that suffix, and deletes the archive. Success, error
 * and cancel all end in finishFile, which drops this path from activeDownloads and closes the
 * dialog on the UI thread once none remain.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import com.torletro.util.FileUnzipper;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.api.ApiError;
import com.pribelio.videoslideshow.musicvideomaker.download.FileDownloadTask;
import com.pribelio.videoslideshow.musicvideomaker.task.Fraction;

import java.io.File;

/**
 * 单次下载完成后解压到目标目录，
 * 所有文件处理完毕时关闭下载对话框。
 */
final class FileDownloadCallback implements FileDownloadTask.DownloadCallback {
    final StickerResourceLoader loader;
    final String targetPath;

    FileDownloadCallback(StickerResourceLoader loader, String targetPath) {
        this.loader = loader;
        this.targetPath = targetPath;
    }

    @Override
    public void onCancel() {
        finishFile();
    }

    @Override
    public void onResult(File f) {
        App.runOnUiThread(new UpdateProgressTask(this));
        // replace removes every ".dzp" in the absolute path, not only the suffix; for example,
        // /x/stickers/abc.dzp unzips into /x/stickers/abc.
        String destPath = f.getAbsolutePath().replace(".dzp", "");
        FileUnzipper.unzip(new File(destPath), f);
        // The result of delete is ignored.
        f.delete();
        finishFile();
    }

    @Override
    public void onError(final ApiError err) {
        App.runOnUiThread(new ShowErrorTask(loader, err.exception));
        finishFile();
    }

    @Override
    public void onProgress(Fraction param) {
    }

    private void finishFile() {
        loader.activeDownloads.remove(targetPath);
        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The size is read when the UI thread runs this task, not when finishFile removed
                // the path.
                if (loader.activeDownloads.size() == 0)
                    loader.dialog.dismiss();
            }
        });
    }
}
