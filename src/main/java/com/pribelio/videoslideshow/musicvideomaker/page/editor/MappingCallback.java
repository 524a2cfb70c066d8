/*
 * Handles the reply to the mapping query. It turns the returned items into parallel folder and
 * replacement lists and has the loader rewrite sticker paths, collecting replacements that do not
 * exist on disk. If any are missing, it asks for their download URLs through DownloadPlanCallback.
 * Every outcome removes the "Mapping" tag from pendingTags, which ends
 * StickerResourceLoader.waitForPending and lets startLoad return.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.api.ApiError;
import com.pribelio.videoslideshow.musicvideomaker.api.GuidContentTask;
import com.pribelio.videoslideshow.musicvideomaker.api.ItemListResponse;
import com.pribelio.videoslideshow.musicvideomaker.util.NetworkUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.StickerEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * 处理 GuidContentTask 返回的映射表：替换贴纸路径，
 * 本地缺失的资源再查询下载地址并下载
 */
final class MappingCallback implements GuidContentTask.GuidContentCallback {
    final StickerResourceLoader loader;

    MappingCallback(StickerResourceLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onCancel(Void param) {
        removeMappingTag();
    }

    @Override
    public void onError(final ApiError err) {
        App.runOnUiThread(new ShowErrorTask(loader, err.exception));
        removeMappingTag();
    }

    @Override
    public void onResult(final ItemListResponse resp) {
        List<StickerEntry> result = resp.items;
        List<String> entries = new ArrayList<>();
        List<String> targetPaths = new ArrayList<>();
        // entries[i] and targetPaths[i] stay index-aligned, as remapStickers requires: each item
        // is an asked folder (its GUID) and names its other orientation's folder (refGuid).
        for (int i = 0; i < result.size(); ++i) {
            StickerEntry ent = result.get(i);
            entries.add(ent.guid);
            targetPaths.add(ent.refGuid);
        }
        // Passing true makes remapStickers report replaced files that are absent after rewriting.
        List<List<String>> ret = loader.remapStickers(entries, targetPaths, true);

        // 对本地缺失的所有项，再查询下载地址
        List<String> mappingEntries = ret.get(0);
        List<String> downloadPaths = ret.get(1);
        // Counts one per clip, not per folder: two clips using one missing folder count twice
        // here, while DownloadPlanCallback downloads that folder once.
        int missingCount = mappingEntries.size();
        if (missingCount != 0) {
            // The download request is only submitted here, so the tag below can be removed and
            // startLoad can return while downloads still run.
            NetworkUtils.submitIo(new GuidContentTask(mappingEntries, new DownloadPlanCallback(loader, missingCount, downloadPaths)));
        }

        // 没有缺失时关闭对话框，否则显示下载进度
        int prog = ret.get(0).size();
        App.runOnUiThread(new DismissProgressTask(this, prog));
        // Removed last, so waitForPending stops only after the paths have been rewritten and the
        // UI task is posted.
        removeMappingTag();
    }

    private void removeMappingTag() {
        loader.pendingTags.remove("Mapping");
    }
}
