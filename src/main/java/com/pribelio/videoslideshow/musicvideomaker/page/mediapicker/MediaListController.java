/*
 * Lists the media folders of one picker tab in a RecyclerView, loading folders and thumbnails on a
 * shared thread pool. The constructor starts a background folder query whose results go to a
 * callback built on a main-looper Handler; that callback merges them into folders, keeps them
 * sorted and reports the count. When the query task ends, the list is refreshed and, if a
 * NavigateTask is set, scrolled to its folder. Binding a row cancels that row's previous thumbnail
 * task and shows either the folder's cached item or one fetched in the background. A bound row
 * matching the NavigateTask label is then clicked after a short delay.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.mediapicker;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.torletro.util.ResultCallback;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItemLoader;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaSelection;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.project.ResultHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Folder list for one media tab (4 music, 2 photo, 1 video). Folders load off the main thread, and
 * thumbnails load lazily per row. A NavigateTask, if given, auto-opens a folder by its label.
 */
class MediaListController extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final String TAG = MediaListController.class.getSimpleName();
    /**
     * This pool is shared by every list's folder load and by every row's thumbnail task.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    /**
     * Merged across results by MediaSelection equality, and re-sorted by path, ignoring case,
     * after each result.
     */
    final ArrayList<MediaSelection> folders = new ArrayList<>();
    final BaseActivity activity;
    final int mediaTab;
    final OnItemCountListener itemCountListener; // Hint while the item count changed
    OnFolderSelectedListener folderSelectedListener; // Notified when a folder is selected
    NavigateTask navigateTask; // When provided, will loop the folder-list to find the target folder

    MediaListController(BaseActivity activity, int mediaTab, final OnItemCountListener itemCountListener) {
        this.activity = activity;
        this.mediaTab = mediaTab;
        this.itemCountListener = itemCountListener;

        // May be called more than once per load, because the video tab runs two loaders into it.
        final ResultCallback<List<MediaSelection>, Void> loadFolderCallback = new ResultHandler<List<MediaSelection>, Void>(new Handler(activity.getMainLooper())) {
            @Override
            public final void onResult(List<MediaSelection> result) {
                /*--- List Selection Handling ---*/
                // 1. Add or update new folders. (May update new folders, or increase media count)
                for (MediaSelection folder : result) {
                    if (!folders.contains(folder)) {
                        folders.add(folder);
                    } else {
                        // A result equal to a listed folder adds its count instead of adding a
                        // duplicate row; for example, 3 videos and then 5 images from one folder
                        // give 8.
                        folders.get(folders.indexOf(folder)).count += folder.count;
                    }
                }

                // 2. Sort the folder list.
                Collections.sort(folders, new Comparator<MediaSelection>() {
                    @Override
                    public int compare(MediaSelection lhs, MediaSelection rhs) {
                        return lhs.path.compareToIgnoreCase(rhs.path);
                    }
                });

                // 3. Inform the list count changed.
                itemCountListener.onItemCountChanged(folders.size());

                /*--- Auto Navigation Handling ---*/
                if (navigateTask != null && navigateTask.folderLabel != null) {
                    // The index recorded is within the sorted folder list, recomputed after each
                    // load. If several folders share the label, the last one wins.
                    navigateTask.position = -1;
                    for (int i = 0; i < folders.size(); i++) {
                        if (navigateTask.folderLabel.equals(folders.get(i).label)) {
                            navigateTask.position = i;
                        }
                    }
                }
            }

            @Override
            public final void onError(Void errorData) {
                App.showDebugMessage("R&D: query folders but failed.");
            }
        };

        // The folder query runs on the shared pool rather than on AsyncTask's default serial
        // executor.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected final Void doInBackground(Void... params) {
                System.currentTimeMillis();
                // A tab other than 4, 2 or 1 loads nothing and keeps an empty list.
                if (mediaTab == 4) { // Music tab
                    MediaItemLoader.loadAudioFolders(MediaListController.this.activity, loadFolderCallback);
                } else if (mediaTab == 2) { // Photo tab
                    MediaItemLoader.loadImageFolders(MediaListController.this.activity, loadFolderCallback);
                } else if (mediaTab == 1) { // Video tab
                    MediaItemLoader.loadVideoFolders(MediaListController.this.activity, loadFolderCallback);
                    // Images are loaded too, so the video tab also lists folders that hold only
                    // images.
                    MediaItemLoader.loadImageFolders(MediaListController.this.activity, loadFolderCallback);
                }
                return null;
            }

            @Override
            protected final void onPostExecute(Void aVoid) {
                // The adapter is refreshed here, after the loaders return, rather than in
                // onResult.
                notifyDataSetChanged();
                if (navigateTask != null && navigateTask.position >= 0) {
                    // Scrolling brings the matched row into view so its bind can reach setHolder;
                    // position is reset so the scroll happens only once.
                    navigateTask.scrollCallback.scrollTo(navigateTask.position);
                    navigateTask.position = -1;
                } else if (navigateTask != null && navigateTask.folderLabel != null) {
                    Log.i(TAG, "Folder not found in list, list size = " + folders.size() + ", folder = " + navigateTask.folderLabel);
                    Log.i(TAG, "Folder not found, " + navigateTask.folderLabel);
                    // Cleared so that later binds skip setHolder.
                    navigateTask = null;
                }
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.list_folder_item, parent, false);
        if (mediaTab == 4) {
            // folderSelectedListener is read only here. It must be set before rows are created, because
            // later assignments never reach existing holders.
            return new MusicFolderHolder(view, folderSelectedListener);
        } else if (mediaTab == 2) {
            return new PhotoFolderHolder(view, folderSelectedListener);
        } else {
            // Any tab other than 4 or 2, including 1, gets the video holder.
            return new VideoFolderHolder(view, folderSelectedListener);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FolderHolder folder = (FolderHolder) holder;
        // Holders are recycled, so the selection is set again on every bind.
        folder.selection = folders.get(position);
        // Important, cancel previous async tasks to avoid unexpected results!
        if (folder.loadTask != null) {
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a query started
            // for the row's previous folder cannot set its thumbnail here.
            folder.loadTask.cancel(true);
        }
        folder.titleView.setText(folder.selection.path);
        folder.titleView.setContentDescription("[AID]" + folder.selection.path);
        // Counts are capped for display: 12000 shows as (9999+), and 42 shows as (42).
        String countText = folder.selection.count > 9999 ? "9999+" : ("" + folder.selection.count);
        folder.countView.setText("(" + countText + ")");
        folder.bindThumbnail();

        if (navigateTask != null) {
            // Every bind is offered to the navigation, which matches rows by label.
            navigateTask.setHolder(folder);
        }
    }

    @Override
    public final int getItemCount() {
        return folders.size();
    }

    /**
     * Bound to the Looper of the thread that first initializes this class, and navigateRunnable
     * runs on that thread.
     */
    private static final Handler handler = new Handler();

    /**
     * Base row for all three tabs; it holds the bound folder and the thumbnail task started for
     * it, so a rebind can cancel that task.
     */
    abstract static class FolderHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView titleView;
        final TextView countView;
        // Cached
        MediaSelection selection = null;
        AsyncTask<Void, Void, MediaItem> loadTask = null;

        FolderHolder(View itemView, final OnFolderSelectedListener listener) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.mediaItemThumb);
            titleView = (TextView) itemView.findViewById(R.id.mediaItemTitle);
            countView = (TextView) itemView.findViewById(R.id.mediaItemCount);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Reads selection at click time, so it reports the folder bound now,
                        // passing its label and then its path.
                        listener.onFolderSelected(selection.label, selection.path);
                    }
                }
            });
        }

        /**
         * Uses the application context so the request does not depend on the activity; the default
         * image shows until the load finishes.
         */
        final void loadThumbnail(Uri uri, int defaultImageRes) {
            Glide.with(itemView.getContext().getApplicationContext()).load(uri).placeholder(defaultImageRes).centerCrop().crossFade().
                    into(thumb);
        }

        abstract void bindThumbnail();
    }

    private final class MusicFolderHolder extends FolderHolder {
        MusicFolderHolder(View itemView, OnFolderSelectedListener listener) {
            super(itemView, listener);
        }

        @Override
        final void bindThumbnail() {
            // A folder whose item was found before reuses it. Otherwise any pending image request
            // is cleared and the default image shown, so a recycled row does not keep another
            // folder's picture.
            if (selection.item != null) {
                loadThumbnail(selection.item.getAlbumArtUri(), R.drawable.thumbnail_folder_music_default_n);
            } else { // Fetch music thumb which selected item belongs to
                Glide.clear(thumb);
                thumb.setImageResource(R.drawable.thumbnail_folder_music_default_n);
                // Looks up an audio item of this folder so its album art can be shown.
                loadTask = new AsyncTask<Void, Void, MediaItem>() {
                    @Override
                    protected final MediaItem doInBackground(Void... params) {
                        return MediaItemLoader.loadAudio(activity, selection.label);
                    }

                    @Override
                    protected final void onPostExecute(MediaItem newItem) {
                        if (newItem != null) {
                            // Stored on the selection, so later binds of this folder skip the
                            // query.
                            selection.item = newItem;
                            loadThumbnail(selection.item.getAlbumArtUri(), R.drawable.thumbnail_folder_music_default_n);
                        }
                    }
                }.executeOnExecutor(executor);
            }
        }
    }

    private final class PhotoFolderHolder extends FolderHolder {
        PhotoFolderHolder(View itemView, OnFolderSelectedListener listener) {
            super(itemView, listener);
        }

        @Override
        final void bindThumbnail() {
            if (selection.item != null) {
                loadThumbnail(selection.item.getUri(), R.drawable.thumbnail_photo_default_n);
            } else { // Fetch image thumb which selected item belongs to
                Glide.clear(thumb);
                thumb.setImageResource(R.drawable.thumbnail_photo_default_n);
                loadTask = new AsyncTask<Void, Void, MediaItem>() {
                    @Override
                    protected final MediaItem doInBackground(Void... params) {
                        return MediaItemLoader.loadImage(activity, selection.label);
                    }

                    @Override
                    protected final void onPostExecute(MediaItem newItem) {
                        if (newItem != null) {
                            selection.item = newItem;
                            loadThumbnail(selection.item.getUri(), R.drawable.thumbnail_photo_default_n);
                        }
                    }
                }.executeOnExecutor(executor);
            }
        }
    }

    private final class VideoFolderHolder extends FolderHolder {
        VideoFolderHolder(View itemView, OnFolderSelectedListener listener) {
            super(itemView, listener);
        }

        @Override
        final void bindThumbnail() {
            if (selection.item != null) {
                loadThumbnail(selection.item.getUri(), R.drawable.thumbnail_video_default_n);
            } else { // Fetch video thumb which selected item belongs to
                Glide.clear(thumb);
                thumb.setImageResource(R.drawable.thumbnail_video_default_n);
                loadTask = new AsyncTask<Void, Void, MediaItem>() {
                    @Override
                    protected final MediaItem doInBackground(Void... params) {
                        MediaItem item = MediaItemLoader.loadVideo(activity, selection.label);
                        if (item == null) {
                            // Falls back to an image, because this tab also lists folders that
                            // hold only images.
                            item = MediaItemLoader.loadImage(activity, selection.label);
                        }
                        return item;
                    }

                    @Override
                    protected final void onPostExecute(MediaItem newItem) {
                        if (newItem != null) {
                            selection.item = newItem;
                            loadThumbnail(selection.item.getUri(), R.drawable.thumbnail_video_default_n);
                        }
                    }
                }.executeOnExecutor(executor);
            }
        }
    }

    // Inner Class
    final class NavigateTask {
        /**
         * Index of the matched folder in the sorted list, or -1 when none is found or the scroll
         * has already been done.
         */
        int position = -1;
        String folderLabel = null; // The album name to be auto navigate
        /**
         * The bound row whose label matched; it is cleared once clicked.
         */
        FolderHolder holder = null;
        ScrollCallback scrollCallback;
        /**
         * Clicks the matched row once, then clears navigateTask so navigation cannot repeat. If no
         * row has matched yet, it does nothing and stays armed.
         */
        Runnable navigateRunnable = new Runnable() {
            @Override
            public void run() {
                if (holder != null) {
                    if (holder.selection != null) {
                        Log.i(TAG, "Auto Navigation to folder " + holder.selection.label);
                    }
                    // Fires the row's own click listener, which reports the folder to
                    // folderSelectedListener.
                    holder.itemView.callOnClick();
                    holder = null;
                    Log.i(TAG, "Folder has navigated, " + navigateTask.folderLabel);
                    navigateTask = null; // Prevent re-navigation
                }
            }
        };

        /**
         * Only the label and callback are given here; position comes from the folder merge and
         * holder from row binding.
         */
        NavigateTask(String label, ScrollCallback scrollCallback) {
            this.folderLabel = label;
            this.scrollCallback = scrollCallback;
        }

        /**
         * Each bind reschedules the runnable 100 ms later, so the click happens once binding
         * settles. A non-matching bind still reschedules but keeps any holder already matched.
         */
        private void setHolder(FolderHolder holder) {
            if (holder.selection != null && this.folderLabel != null) {
                // If not match, don't care
                if (this.folderLabel.equals(holder.selection.label)) {
                    this.holder = holder;
                }
                handler.removeCallbacks(navigateRunnable);
                handler.postDelayed(navigateRunnable, 100);
            }
        }
    }

    // Interface
    interface OnItemCountListener {
        /**
         * Receives the folder count after each merged result.
         */
        void onItemCountChanged(int count);
    }

    /**
     * Called with the clicked folder's label and then its path.
     */
    interface OnFolderSelectedListener {
        void onFolderSelected(String folderPath, String folderName);
    }

    /**
     * Asked to scroll the list to the adapter position of the matched folder.
     */
    interface ScrollCallback {
        void scrollTo(int position);
    }
}
