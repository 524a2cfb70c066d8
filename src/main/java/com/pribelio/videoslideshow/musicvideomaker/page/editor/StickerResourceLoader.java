/*
 * Rewrites the asset paths of each sticker clip on track 3 between the "stickers" and
 * "stickers_9_16" folder trees, and fetches folders that are missing after the switch. startLoad
 * first flips a fixed set of built-in folders without network and copies samples behind a dialog.
 * It then collects the remaining folder names and, when online, sends them to GuidContentTask with
 * a MappingCallback. That callback calls remapStickers with the server's pairs and may start
 * DownloadPlanCallback and FileDownloadCallback, which report through the shared dialog and
 * activeDownloads. startLoad blocks its calling thread until the mapping reply has been handled.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import android.content.Context;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.api.GuidContentTask;
import com.pribelio.videoslideshow.musicvideomaker.page.samples.SampleItem;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Clip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaSource;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transform;
import com.pribelio.videoslideshow.musicvideomaker.util.NetworkUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.DualProgressDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 检查贴纸片段引用的资源文件夹，按服务端映射表替换为另一画幅的版本，
 * 并下载本地缺失的资源。
 */
public final class StickerResourceLoader {
    EditorHost host;
    /**
     * Tags of requests still awaited; startLoad waits until this is empty. It is synchronized
     * because callbacks remove entries from background threads.
     */
    List<String> pendingTags = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Absolute destination paths of downloads in flight; whichever FileDownloadCallback empties it
     * closes the dialog.
     */
    List<String> activeDownloads = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Created on the UI thread, then updated and dismissed by the callbacks.
     */
    DualProgressDialog dialog;
    String toolbarTitle;
    String downloadingText;

    public StickerResourceLoader(EditorHost editorHost) {
        host = editorHost;
    }

    public final void startLoad() {
        // Both lists are cleared so entries left from an earlier run cannot keep waitForPending
        // looping or hold the dialog open.
        pendingTags.clear();
        activeDownloads.clear();

        Context ctx = host.getContext();
        toolbarTitle = ctx.getString(R.string.panel_st_toolbar_title);
        downloadingText = ctx.getString(R.string.downloading);
        ProjectEditor project = host.getProject();
        // Track 3 holds the sticker clips; remapStickers reads the same track.
        int stickerClipCount = project.getClipCount(3);
        if (stickerClipCount == 0) {
            // 没有任何贴纸时直接跳过
            return;
        }

        // -------- 内置贴纸：文件夹名不变，只切换到另一画幅的贴纸目录 --------
        List<String> localFolders = new ArrayList<>();
        // These folders have the same name in both trees, so each maps to itself and only the tree
        // changes: stickers/camera_focus/x.png becomes stickers_9_16/camera_focus/x.png.
        Collections.addAll(localFolders,
                "like_default_anime",
                "camera_focus",
                "photoframe_05",
                "road_trip",
                "tropical_island"
        );
        // Passing false skips the existence check, so no download is planned for these folders.
        remapStickers(localFolders, localFolders, false);

        App.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new DualProgressDialog(host.getContext());
                dialog.show();
                dialog.setTitleText(toolbarTitle)
                        .setMajorMessage(downloadingText)
                        .setMajorProgress(1, 3);
                // Both copies run on the UI thread, between progress steps 1 and 2 of 3.
                SampleItem.copySamplesToStorage(true);
                dialog.setMajorProgress(2, 3);
                SampleItem.copySamplesToStorage(false);
                dialog.dismiss();
            }
        });

        // -------- 收集需要从映射表查询的贴纸文件夹 --------
        List<String> mappingTags = new ArrayList<>();
        for (int idx = 0; idx < stickerClipCount; ++idx) {
            Clip c = project.getClipAt(3, idx).clip;
            if (!(c instanceof MediaSource))
                continue;
            MediaSource mc = (MediaSource) c;
            File f = new File(mc.getPath());
            // Only the folder name is kept. Names in the built-in list were handled above, and
            // every other name is asked of the server, once per clip that uses it.
            String folderName = f.getParentFile().getName();
            int i = localFolders.indexOf(folderName);
            if (i < 0) {
                // 本地列表未命中：作为映射表 tag 询问远端
                mappingTags.add(folderName);
            }
        }
        // Without an unknown folder or without network, startLoad returns with only the built-in
        // folders switched.
        if (mappingTags.size() == 0 || !App.isNetworkAvailable())
            return;

        // -------- 异步查询映射表，并阻塞等待回调完成 --------
        App.runOnUiThread(new LoadDialogTask(this));
        // The tag is added before the request is submitted, so a fast reply cannot try to remove
        // it before it exists and leave waitForPending looping.
        pendingTags.add("Mapping");
        NetworkUtils.submitIo(new GuidContentTask(mappingTags, new MappingCallback(this)));

        waitForPending();
    }

    private void waitForPending() {
        synchronized (this) {
            // Each wait times out after 100 ms and rechecks the list, so removal by
            // MappingCallback ends the loop even though nothing notifies. An interrupt is only
            // printed, and the loop keeps waiting.
            while (pendingTags.size() > 0) {
                try {
                    wait(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // mappingEntries 与 oldServerFolders 按下标一一对应：原文件夹名 → 替换后的文件夹名
    final List<List<String>> remapStickers(List<String> mappingEntries, List<String> oldServerFolders, boolean scanForMissing) {
        // return: element:0 => missed entries, element:1 => local path to missed entries
        List<List<String>> ret = new ArrayList<>(2);
        // Slot 0 collects replacement folder names that are missing on disk, and slot 1 their
        // absolute folder paths. Both stay empty when scanForMissing is false.
        ret.add(new ArrayList<String>());
        ret.add(new ArrayList<String>());
        List<String> localFolders = ret.get(0);
        List<String> serverFolders = ret.get(1);

        ProjectEditor project = host.getProject();
        int count = project.getClipCount(3);
        for (int i = 0; i < count; ++i) {
            final Clip c = project.getClipAt(3, i).clip;
            if (!(c instanceof MediaSource))
                continue;
            MediaSource mc = (MediaSource) c;
            String old = mc.getPath();
            File f = new File(old);
            File localFile = f.getParentFile();
            File type = localFile.getParentFile();
            String localFolder = localFile.getName();
            // indexOf returns the first match, so only the first pair of a duplicated entry is
            // used.
            int j = mappingEntries.indexOf(localFolder);
            if (j < 0)
                continue;

            String modelName = type.getName();
            // Any tree other than "stickers" counts as the 9:16 tree and is switched to
            // "stickers"; for example, .../stickers_9_16/a/1.png with pair (a, b) becomes
            // .../stickers/b/1.png.
            String originType = "stickers".equals(modelName) ? "stickers_9_16" : "stickers";
            File originDir = new File(type.getParent(), originType);
            // A replacement name that resolves outside the target tree, such as "../x", is
            // skipped, and the clip keeps its path.
            if (!isInsideFolder(originDir, new File(originDir, oldServerFolders.get(j))))
                continue;
            old = modelName + File.separator + mappingEntries.get(j);
            String repl = originType + File.separator + oldServerFolders.get(j);
            // replace acts on every occurrence of old in the whole path.
            String newPath = mc.getPath().replace(old, repl);
            mc.setPath(newPath);

            if (scanForMissing) {
                f = new File(mc.getPath()); // 替换后的路径
                localFile = new File(type.getParent(), repl); // 覆写后的文件路径
                // The clip's own file is tested, but its folder path is what gets reported for
                // download.
                if (!f.exists()) {
                    localFolders.add(oldServerFolders.get(j)); // 缺失的资源名
                    serverFolders.add(localFile.getAbsolutePath()); // local
                }
            }

            // 图片序列路径一并替换，并按新画幅调整第一个变换的缩放
            if (c instanceof MediaClip) {
                MediaClip clip = (MediaClip) c;
                List<String> paths = new ArrayList<>(clip.animationImages);
                for (int k = 0; k < paths.size(); ++k) {
                    paths.set(k, paths.get(k).replace(old, repl));
                }
                clip.animationImages = paths;
                Transform transform = clip.getFirstPip();
                // 0.5625 = 9/16 and 1.7777778 = 16/9. The width is multiplied and the height
                // divided, so 1.0 x 1.0 becomes 0.5625 x 1.7778 when moving to stickers.
                float ratio = "stickers".equals(originType) ? 0.5625F : 1.7777778F;
                // Going back to 9:16, 0.5625 x 1.7778 is multiplied by 1.7777778 in width and
                // divided in height, giving 1.0 x 1.0 again, so a round trip restores the size.
                transform.setSize(transform.width * ratio, transform.height / ratio);
                clip.initPips();
                clip.pips.set(0, transform);
            }
        }

        return ret;
    }

    private static boolean isInsideFolder(File base, File child) {
        try {
            // The trailing separator keeps a sibling with a longer name from matching; for
            // example, base /a/stickers does not accept /a/stickers_9_16/x.
            String basePath = base.getCanonicalPath() + File.separator;
            // Canonical paths resolve ".." and symbolic links before comparing; if resolution
            // fails the folder counts as outside.
            return child.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Supplies the project and an Android Context; getContext is called both on the calling thread
     * and on the UI thread.
     */
    public interface EditorHost {
        ProjectEditor getProject();

        Context getContext();
    }
}
