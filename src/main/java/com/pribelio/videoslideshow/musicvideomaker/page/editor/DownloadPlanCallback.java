/*
 * Receives the download list for folders missing on disk and pairs the i-th returned URL with the
 * i-th destination path. It starts one FileDownloadTask per distinct path. Each path goes into the
 * loader's activeDownloads before its task is submitted, so FileDownloadCallback can remove it and
 * close the dialog once none remain. An error only shows a toast through ShowErrorTask, and cancel
 * does nothing.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.api.ApiError;
import com.pribelio.videoslideshow.musicvideomaker.api.GuidContentTask;
import com.pribelio.videoslideshow.musicvideomaker.api.ItemListResponse;
import com.pribelio.videoslideshow.musicvideomaker.download.FileDownloadTask;
import com.pribelio.videoslideshow.musicvideomaker.util.NetworkUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.StickerEntry;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载未命中的资源：先用 GuidContentTask 拉到候选 URL 列表，再逐个触发 FileDownloadTask。
 */
final class DownloadPlanCallback implements GuidContentTask.GuidContentCallback {
    final StickerResourceLoader loader;
    final int count;
    /**
     * Raw list of absolute destination folder paths, index-aligned with the folders sent in the
     * request.
     */
    final List targetPaths;

    DownloadPlanCallback(StickerResourceLoader loader, int count, List targetPaths) {
        this.loader = loader;
        this.count = count;
        this.targetPaths = targetPaths;
    }

    @Override
    public void onCancel(Void param) {
    }

    @Override
    public void onError(final ApiError err) {
        App.runOnUiThread(new ShowErrorTask(loader, err.exception));
    }

    @Override
    public void onResult(final ItemListResponse resp) {
        List<StickerEntry> result = resp.items;
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < result.size(); ++i) {
            StickerEntry s = result.get(i);
            urls.add(s.downloadUrl);
        }
        // targetPaths contain destination folders.
        List<String> fileIds = new ArrayList<>();
        // Reads urls.get(i) for each of count paths, so the reply must list at least count items
        // in request order; fewer throws IndexOutOfBoundsException.
        for (int i = 0; i < count; ++i) {
            String msg = (String) targetPaths.get(i);
            // The archive is saved beside its target folder as "<path>.dzp"; FileDownloadCallback
            // strips that suffix to find where to unzip.
            String path = msg + ".dzp";
            // A path repeated by several clips is downloaded once. For example, paths [A, A, B]
            // start two downloads, each using the URL at that path's first index.
            if (!fileIds.contains(msg)) {
                fileIds.add(msg);
                // Only spaces are escaped before URI.create; any other character illegal in a URI
                // makes it throw IllegalArgumentException.
                URI uri = URI.create(urls.get(i).replace(" ", "%20"));
                // The path is added before submission, so the list is never empty while this
                // download is running.
                loader.activeDownloads.add(msg);
                App.runOnUiThread(new ShowDownloadDialogTask(loader));
                NetworkUtils.submitIo(new FileDownloadTask(uri, new File(path),
                        new FileDownloadCallback(loader, msg)));
            }
        }
    }
}
