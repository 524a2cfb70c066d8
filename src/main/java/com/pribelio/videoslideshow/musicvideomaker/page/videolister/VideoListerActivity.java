/*
 * Lists the .mp4 videos found in the app's storage folders, newest first, in a grid, and handles
 * play, delete, share and info requests from the adapter's listener. setupViews scans the folders,
 * builds a fresh VideoListAdapter and attaches it. It runs at creation and again when a file to be
 * played has vanished. The activity and adapter share the adapter's files list and selection:
 * onDelete edits them directly and then calls updateEmptyView, which shows the empty message when
 * the adapter is missing or has no rows.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.videolister;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.util.CommonUtils;
import com.torletro.util.FileUtils;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItemLoader;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.StorageLocation;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.FileProvider;
import com.pribelio.videoslideshow.musicvideomaker.util.LogUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VideoListerActivity extends BaseActivity {
    /**
     * The folders are scanned in this order, one level deep each, and a folder that cannot be
     * listed is skipped.
     */
    private static final File[] storageDirs = new File[]{StorageLocation.PRIMARY_EXTERNAL_STORAGE.getDirectory(), StorageLocation.SECONDARY_EXTERNAL_STORAGE.getDirectory(), StorageLocation.SECONDARY_EXTERNAL_STORAGE.getStorageRoot()};
    VideoListAdapter adapter;
    private View emptyView;
    private VideoListAdapter.VideoListListener itemListener = new VideoListAdapter.VideoListListener() {
        @Override
        @Deprecated
        public final void onShowInfo(VideoItem item) {
            // Fills the selection info panel with the file's thumbnail, name, duration and path,
            // and wires its play button to open the file in a viewer.
            final File file = item.file;
            ImageView thumbnail = (ImageView) VideoListerActivity.this.selectionInfo.findViewById(R.id.videoListerInfoThumbnail);
            Glide.with(VideoListerActivity.this.getApplicationContext()).load(file).placeholder(R.drawable.icon_splash).fitCenter().crossFade().into(thumbnail);
            ((TextView) VideoListerActivity.this.selectionInfo.findViewById(R.id.videoListerInfoFilename)).setText(file.getName());
            // The value read with key 9 and fallback "0" is parsed as a long and formatted as the
            // duration. A null result becomes "0" so that parseLong does not throw.
            String duration = MediaItemLoader.extractMetadata(file.getPath(), 9, "0");
            if (duration == null) {
                duration = "0";
            }
            ((TextView) VideoListerActivity.this.selectionInfo.findViewById(R.id.videoListerInfoDuration)).setText(VideoListerActivity.this.getResources().getString(R.string.panel_tr_duration_format, CommonUtils.formatTime(Long.parseLong(duration))));
            String path = FileUtils.getPath(VideoListerActivity.this.getApplicationContext(), Uri.fromFile(file));
            ((TextView) VideoListerActivity.this.selectionInfo.findViewById(R.id.videoListerInfoPath)).setText(path);
            VideoListerActivity.this.selectionInfo.findViewById(R.id.videoListerInfoPlay).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    String mime = MediaItemLoader.extractMetadata(file.getPath(), 12, "video/*");
                    Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setDataAndType(contentUri(file), mime);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        VideoListerActivity.this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
        }

        @Override
        public final void onPlay(VideoItem item) {
            File file = item.file;
            // A missing file shows a message and reruns setupViews, which rescans storage so the
            // list drops the file.
            if (file.exists()) {
                String mime = MediaItemLoader.extractMetadata(file.getPath(), 12, "video/*");
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(contentUri(file), mime);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // ActivityNotFoundException is swallowed, so with no player installed nothing
                // happens.
                try {
                    VideoListerActivity.this.startActivity(intent);
                    return;
                } catch (ActivityNotFoundException e) {
                    return;
                }
            }
            App.showMessage(App.getResString(R.string.media_not_found_at_videolist, file.getPath()));
            VideoListerActivity.this.setupViews();
        }

        @Override
        public final void onDelete(VideoItem item, final int position) {
            final File file = item.file;
            // Asks for confirmation; only the positive action deletes anything.
            DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(VideoListerActivity.this, VideoListerActivity.this.getString(R.string.delete_selected_video));
            builder.positiveText = VideoListerActivity.this.getString(R.string.ok);
            builder.positiveAction = new Runnable() {
                @Override
                public final void run() {
                    // A file that delete could not remove but that no longer exists also counts as
                    // deleted, so a file removed elsewhere still leaves the list.
                    if (file.delete() || !file.exists()) {
                        VideoListAdapter adapter = VideoListerActivity.this.adapter;
                        // Unselects the holder held in selection.selected, then removes the entry
                        // at the position captured when the delete button was pressed.
                        adapter.selection.setSelected(adapter.selection.selected, false);
                        adapter.files.remove(position);
                        // Removing index 0 rebinds every row; any other index is animated as a
                        // single removal.
                        if (position == 0) {
                            adapter.notifyDataSetChanged();
                        } else {
                            adapter.notifyItemRemoved(position);
                        }
                        // Rescans the deleted path so the media store can update its record of it.
                        MediaScannerConnection.scanFile(VideoListerActivity.this, new String[]{file.getAbsolutePath()}, new String[]{"video/mp4"}, null);
                    } else {
                        App.showMessage(R.string.delete_selected_video_fail);
                    }
                    // Runs after either outcome, so the empty message appears once the last video
                    // is deleted.
                    VideoListerActivity.this.updateEmptyView();
                }
            };
            builder.negativeText = VideoListerActivity.this.getString(R.string.cancel);
            builder.show();
        }

        @Override
        public final void onShare(VideoItem item) {
            final Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("video/mp4");
            try {
                // Below API 19 the stream is a plain file Uri. From API 19 it is the FileProvider
                // Uri, which throws IllegalArgumentException when the file lies outside the
                // provider's configured paths.
                shareIntent.putExtra("android.intent.extra.STREAM", Build.VERSION.SDK_INT < 19 ? Uri.fromFile(item.file) : FileProvider.getUriForFile(VideoListerActivity.this.getApplicationContext(), "com.pribelio.videoslideshow.musicvideomaker.fileprovider", item.file));
            } catch (IllegalArgumentException e) {
                // On that failure, a report listing the secondary storage folder and every
                // external cache folder is logged with the original message. The intent then has
                // no stream until the scan supplies one.
                File[] paths = ContextCompat.getExternalCacheDirs(VideoListerActivity.this.getApplicationContext());
                String info = "\n---\nStorage : " + StorageLocation.SECONDARY_EXTERNAL_STORAGE.getDirectory().getAbsolutePath() + "\n---";
                if (paths != null) {
                    int length = paths.length;
                    info = info + "\nProvider has " + length + " paths";
                    for (int pathIndex = 0; pathIndex < length; pathIndex++) {
                        info = info + "\n [" + pathIndex + "] = " + paths[pathIndex].getAbsolutePath();
                    }
                    info = info + "\n---\n";
                }
                LogUtils.logError(new IllegalArgumentException(info + e.getMessage(), e.getCause()));
            }
            // The chooser opens only after the scan completes, and the stream extra is replaced by
            // the Uri the scanner returns; a scan that found nothing keeps the provider's Uri.
            MediaScannerConnection.scanFile(VideoListerActivity.this, new String[]{item.file.getAbsolutePath()}, new String[]{"video/mp4"}, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public final void onScanCompleted(String path, Uri uri) {
                    if (uri != null) {
                        shareIntent.putExtra("android.intent.extra.STREAM", uri);
                    }
                    try {
                        VideoListerActivity.this.startActivity(Intent.createChooser(shareIntent, VideoListerActivity.this.getString(R.string.share_intent_title)));
                    } catch (ActivityNotFoundException e) {
                    }
                }
            });
        }
    };
    /**
     * The file as the player may read it: the FileProvider's Uri (a plain file Uri is refused from
     * Android 7 on), or the file's own where the provider does not cover its folder.
     */
    private Uri contentUri(File file) {
        try {
            return FileProvider.getUriForFile(getApplicationContext(), "com.pribelio.videoslideshow.musicvideomaker.fileprovider", file);
        } catch (IllegalArgumentException e) {
            return Uri.fromFile(file);
        }
    }

    private View selectionInfo;
    private RecyclerView recyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView must come before the findViewById calls here and in setupViews.
        setContentView(R.layout.activity_video_lister);
        this.emptyView = findViewById(R.id.videoListerEmptyMessage);
        setupViews();
        setToolbarTitle(R.string.activity_videolister_title);
    }

    final void updateEmptyView() {
        // A null adapter counts as empty, so this can be called before setupViews has built one.
        boolean isEmpty = this.adapter == null || this.adapter.getItemCount() <= 0;
        // 0 is View.VISIBLE and 8 is View.GONE.
        this.emptyView.setVisibility(isEmpty ? 0 : 8);
    }

    private void setupViews() {
        this.recyclerView = (RecyclerView) findViewById(R.id.videoListerRecyclerView);
        this.selectionInfo = findViewById(R.id.videoListerSelectionInfo);
        // Accepts visible files ending in one of the video extensions
        FileFilter filter = new FileFilter() {
            @Override
            public final boolean accept(File file) {
                if (file.isHidden()) {
                    return false;
                }
                String[] extensions = {".mp4"};
                for (String extension : extensions) {
                    if (file.getName().toLowerCase().endsWith(extension)) {
                        return true;
                    }
                }
                return false;
            }
        };
        // Each folder's matches are added as listed, then all are ordered together below.
        List<File> files = new ArrayList<>();
        for (File storage : storageDirs) {
            File[] foundFiles = storage.listFiles(filter);
            if (foundFiles != null && foundFiles.length > 0) {
                for (File publicStorage : foundFiles) {
                    files.add(publicStorage);
                }
            }
        }
        // Newest first
        Collections.sort(files, new Comparator() {
            @Override
            public final int compare(Object lhs, Object rhs) {
                long lhsDate = ((File) lhs).lastModified();
                long rhsDate = ((File) rhs).lastModified();
                // Returning 1 when lhs is older puts it after rhs. For example, files modified at
                // 200 and 100 sort as 200, then 100; equal times return 0.
                if (lhsDate < rhsDate) {
                    return 1;
                }
                return lhsDate > rhsDate ? -1 : 0;
            }
        });
        // The column count is the screen width in dp divided by 160, truncated. A 411 dp wide
        // screen gets 2 columns and a 720 dp one gets 4.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(), (int) (DeviceUtils.pxToDp(DeviceUtils.getScreenWidth()) / 160.0f));
        // A new adapter replaces any previous one, so a rerun from onPlay also drops the old
        // selection.
        this.adapter = new VideoListAdapter(files, this.itemListener);
        this.recyclerView.setLayoutManager(gridLayoutManager);
        this.recyclerView.setAdapter(this.adapter);
        updateEmptyView();
    }
}
