/*
 * A RecyclerView adapter for a media picker: it lists the audio, image or video items of one
 * bucket, lets the user select one, and passes the choice to a listener. The constructor starts a
 * background load on a shared pool. Items are appended as they arrive, then sorted and refreshed
 * once loading ends. Binding loads thumbnails with Glide and reads per-item metadata either from a
 * cache or on the pool. Selection, playback position and the audio trim range live in adapter
 * fields that every holder reads and writes, so only one row at a time is selected or playing.
 * Holders capture the listeners when they are created, so the listeners must be assigned before
 * the first rows are made.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.mediapicker;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.torletro.util.CommonUtils;
import com.torletro.util.FileUtils;
import com.torletro.util.ItemCallback;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItemLoader;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.sort.SortOrder;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceCapabilityDetector;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.MediaInfoUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.AdSizeCalculator;
import com.pribelio.videoslideshow.musicvideomaker.widget.ClipContainerView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TrimView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

class MediaPickerAdapter extends RecyclerView.Adapter {
    private static final String TAG = MediaPickerAdapter.class.getSimpleName();
    /**
     * A three-thread pool shared by every adapter instance because it is static; it runs both the
     * item-list load and each row's metadata task, so these compete for the same threads.
     */
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);
    private final ArrayList<MediaItem> items = new ArrayList<>();
    private Context context;
    private String sortOrder;
    /**
     * The last holder whose row or main area was tapped, whether or not the tap was accepted.
     */
    MediaViewHolder focusedHolder;
    /**
     * Adapter position of the selected row, or -1 when none is selected; a bind compares each
     * position against it to show the chosen state or the audio trim editor.
     */
    int selectedPosition = -1;
    /**
     * When true, titles of landscape items are drawn in the app's blue rather than white, both on
     * bind and after video metadata arrives.
     */
    private boolean highlightEnabled = false;
    /**
     * Adapter position of the audio row whose player is running, or -1; releasePlayer resets it,
     * and the play button sets it.
     */
    private int playingPosition = -1;
    /**
     * Trim range in microseconds for the selected audio row; -1 means unset, and initRange
     * replaces it with 0 and the item's full duration.
     */
    long trimStart = -1, trimEnd = -1;
    OnMediaSelectListener mediaSelectListener;
    OnMediaClickListener mediaClickListener;
    /**
     * Playhead in microseconds; it is reset to trimStart whenever playback is not shown.
     */
    private long playheadPosition = 0;
    /**
     * 1 selects video rows, 2 image rows and 4 audio rows; any other value loads nothing, and
     * onCreateViewHolder throws for it.
     */
    private int mediaTab;
    private final String bucketId;

    MediaPickerAdapter(Context context, int mediaTab, String bucketId, String sortOrder) {
        this.context = context;
        this.mediaTab = mediaTab;
        this.sortOrder = sortOrder;
        this.bucketId = bucketId;
        // Loads the bucket's items off the main thread; the loader callback feeds each item
        // through publishProgress so rows appear while the query is still running.
        new AsyncTask<Void, MediaItem, Void>() {
            final ItemCallback<Void, Void, MediaItem> callback = new ItemCallback() {
                @Override
                public final void onItem(Object result) {
                    // Each item is published on its own, so onProgressUpdate usually receives an
                    // array of one.
                    publishProgress((MediaItem) result);
                }

                @Override
                public final void onDone(Object result) {
                }

                @Override
                public final void onError(Object error) {
                    // A failed query only shows a debug message; items published before the
                    // failure stay in the list, and onPostExecute still sorts them.
                    App.showDebugMessage("R&D: query media but failed.");
                }
            };

            @Override
            protected void onProgressUpdate(MediaItem[] values) {
                items.addAll(Arrays.asList(values));
                // The new items are already appended, so the range starts at the old size: with 10
                // items and one new value, this inserts 1 item at position 10.
                notifyItemRangeInserted(items.size() - values.length, values.length);
            }

            @Override
            protected Void doInBackground(Void... params) {
                if (MediaPickerAdapter.this.mediaTab == 4) {
                    MediaItemLoader.loadAudio(MediaPickerAdapter.this.context, MediaPickerAdapter.this.bucketId, MediaPickerAdapter.this.sortOrder, callback);
                } else if (MediaPickerAdapter.this.mediaTab == 2) {
                    MediaItemLoader.loadImages(MediaPickerAdapter.this.context, MediaPickerAdapter.this.bucketId, MediaPickerAdapter.this.sortOrder, callback);
                } else if (MediaPickerAdapter.this.mediaTab == 1) {
                    // Videos are loaded without the sort order; the sort in onPostExecute still
                    // orders them.
                    MediaItemLoader.loadVideos(MediaPickerAdapter.this.context, MediaPickerAdapter.this.bucketId, callback);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void anon) {
                // Sorting moves rows, so the whole list is refreshed instead of the incremental
                // inserts used during loading.
                sortItems(MediaPickerAdapter.this.sortOrder);
                MediaPickerAdapter.this.notifyDataSetChanged();
            }
        }.executeOnExecutor(executor);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row type depends on the adapter's tab, not on the item, so every row of one adapter
        // uses the same holder class.
        switch (mediaTab) {
            case 1: {
                View view = LayoutInflater.from(context).inflate(R.layout.list_media_item, parent, false);
                return new VideoViewHolder(view, mediaSelectListener, mediaClickListener);
            }
            case 2: {
                View view = LayoutInflater.from(context).inflate(R.layout.list_media_item, parent, false);
                return new ImageViewHolder(view, mediaSelectListener);
            }
            case 4: {
                View view = LayoutInflater.from(context).inflate(R.layout.list_audio_item, parent, false);
                return new AudioViewHolder(view, mediaSelectListener);
            }
            default:
                throw new IllegalArgumentException("Unexpected media tab: " + mediaTab);
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final MediaViewHolder mediaHolder = (MediaViewHolder) holder;
        final MediaItem item = items.get(position);
        // Content is rebound only when the holder shows a different item (another id or kind);
        // rebinding the same item keeps its thumbnail and loaded metadata and only refreshes the
        // selection state below.
        if (mediaHolder.item == null || mediaHolder.item.id != item.id || mediaHolder.item.kind != item.kind) {
            mediaHolder.item = item;
            if (mediaHolder.loadTask != null) {
                // Interrupts the previous item's metadata task; onPostExecute below also checks
                // the id, because a task that has already finished cannot be cancelled.
                mediaHolder.loadTask.cancel(true);
            }
            // Cleared so that isBlocked and bindMetadata do not use the previous item's metadata
            // while the new item's metadata is loading.
            mediaHolder.metadata = null;
            mediaHolder.titleText.setText(mediaHolder.item.name);
            mediaHolder.titleText.setContentDescription("[AID]" + mediaHolder.item.name);
            if (highlightEnabled && mediaHolder.item.isLandscape()) {
                int title_color = context.getResources().getColor(R.color.app_main_blue);
                mediaHolder.titleText.setTextColor(title_color);
            } else {
                mediaHolder.titleText.setTextColor(Color.WHITE);
            }

            Uri uri = mediaHolder.getItemUri();
            int thumbRes = mediaHolder.getDefaultThumbRes();
            // Loads the album art or the media thumbnail, showing the holder's default drawable
            // until it arrives; Glide uses the application context.
            Glide.with(mediaHolder.itemView.getContext().getApplicationContext())
                .load(uri)
                .placeholder(thumbRes)
                .centerCrop()
                .crossFade()
                .into(mediaHolder.thumb);

            String mimePrefix = mediaHolder.getMimePrefix();
            // The row is supported only if the detected MIME type starts with the holder's prefix;
            // an audio row whose file is detected as "video/mp4" is marked unsupported, and
            // isBlocked then refuses to select it.
            final String mime = FileUtils.detectMimeType(new File(mediaHolder.item.title), mediaHolder.item.path, mimePrefix);
            mediaHolder.supported = mime != null && mime.startsWith(mimePrefix);

            final MediaInfoUtils.MediaType mediaType = mediaHolder.getMediaType();
            final String title = mediaHolder.item.title;
            final File file = new File(title);
            // Cached metadata is bound at once; otherwise the row shows labels from the item's
            // current values and the loading child of the switcher until the task finishes.
            boolean requireLoading = !MediaInfoUtils.isCached(mediaHolder.item.title);
            if (!requireLoading) {
                mediaHolder.bindMetadata(MediaInfoUtils.getMediaInfo(file, mediaType));
            } else {
                mediaHolder.updateLabels();
                mediaHolder.viewSwitcher.setVisibility(View.VISIBLE);
                // Child 0 is the loading view; child 1 is the error image set in the
                // MediaViewHolder constructor.
                mediaHolder.viewSwitcher.setDisplayedChild(0);
                // Captured with the title so the task can tell whether the holder was rebound to
                // another item while the metadata was loading.
                final long itemId = mediaHolder.item.id;
                mediaHolder.loadTask = new AsyncTask<Void, Void, MediaInfoUtils.MediaInfo>() {
                    @Override
                    protected MediaInfoUtils.MediaInfo doInBackground(Void... params) {
                        return MediaInfoUtils.getMediaInfo(file, mediaType);
                    }

                    @Override
                    protected void onPostExecute(MediaInfoUtils.MediaInfo info) {
                        // NOTE: Item may changed when loading
                        if (itemId == mediaHolder.item.id && CommonUtils.isEqual(title, mediaHolder.item.title)) {
                            // Bind metadata only on the same item
                            mediaHolder.bindMetadata(info);
                        }
                    }
                }.executeOnExecutor(executor);
            }
        }

        // This part runs on every bind, including rebinds of the same item, because selection and
        // playback change without the item changing.
        if (mediaHolder instanceof AudioViewHolder) {
            final AudioViewHolder audioHolder = (AudioViewHolder) mediaHolder;
            audioHolder.showPlayState(playingPosition == position);
            if (selectedPosition == position) {
                // Replaces unset -1 trim values before they are used by the scaler, the labels or
                // layoutTrim.
                audioHolder.initRange();
                // The scaler needs the clip area's measured width; until the first layout gives
                // one, scaleUpdater is queued, and it runs before the layoutRunnable that
                // runWhenScaled queues next.
                if (audioHolder.scaler == null) {
                    audioHolder.pendingLayout = true;
                    audioHolder.pendingActions.add(audioHolder.scaleUpdater);
                } else {
                    audioHolder.updateScaler();
                }
                audioHolder.runWhenScaled();
                audioHolder.updateTimeLabels();
                audioHolder.updatePlayhead(false);
                audioHolder.durationText.setVisibility(View.GONE);
                audioHolder.addButton.setVisibility(View.VISIBLE);
                // The container starts at height 1 and grows to its layout height: at interpolated
                // time 0.5 with a height of 120 it is 60 px, and the last frame restores the full
                // 120.
                final int height = audioHolder.trimContainer.getLayoutParams().height;
                audioHolder.trimContainer.getLayoutParams().height = 1;
                audioHolder.trimContainer.setVisibility(View.VISIBLE);
                Animation animation = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        audioHolder.trimContainer.getLayoutParams().height =
                            (int) (height * interpolatedTime);
                        audioHolder.trimContainer.requestLayout();
                    }
                };
                animation.setDuration(300);
                audioHolder.trimContainer.startAnimation(animation);
            } else {
                audioHolder.durationText.setVisibility(View.VISIBLE);
                audioHolder.trimContainer.setVisibility(View.GONE);
                audioHolder.addButton.setVisibility(View.GONE);
            }

            // After a rebind, this restores the playhead of a row that is both selected and
            // playing, because updatePlayhead(false) above moved it back to trimStart.
            if (playingPosition == position && selectedPosition == position) {
                audioHolder.updatePlayhead(true); // Recover playhead UI state
            }
        } else if(mediaHolder instanceof ImageViewHolder) {
            ImageViewHolder imageHolder = (ImageViewHolder) mediaHolder;
            imageHolder.setChosen(selectedPosition == position);

            boolean isVideo = item.kind == MediaItem.MediaKind.VIDEO;
            // The duration label shows only on unselected video items; on a selected row the play
            // icon and the add button take its place.
            imageHolder.durationText.setVisibility(isVideo && selectedPosition != position ? View.VISIBLE : View.INVISIBLE); // VISIBLE types are video, NOT chosen
        }
    }

    /* Reset players */
    static void stopPlayerFor(MediaViewHolder viewHolder) {
        // Only audio holders own a MediaPlayer; the other holders need no cleanup.
        if (viewHolder instanceof AudioViewHolder) {
            ((AudioViewHolder) viewHolder).resetPlayback();
        }
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        MediaViewHolder mediaHolder = (MediaViewHolder) holder;
        super.onViewRecycled(mediaHolder);
        // Stops and releases the player when an audio row is scrolled off and recycled, so
        // playback never continues in a reused view.
        stopPlayerFor(mediaHolder);
    }

    /* Sort order is "<column>" or "<column> <ASC|DESC>" */
    final void sortItems(String sortOrder) {
        // For example, "datetaken  DESC" splits on runs of spaces into column "datetaken" and
        // order DESC; a plain "_display_name" falls back to DESC.
        String[] parts = sortOrder.trim().split(" +");
        String column = parts[0];
        // Enum.valueOf throws IllegalArgumentException if the last word is not a SortOrder
        // constant name.
        final SortOrder order = parts.length >= 2 ? SortOrder.valueOf(parts[parts.length - 1]) : SortOrder.DESC;
        // An unknown column leaves the list in the order it was loaded.
        switch (column) {
            case "_display_name":
                // Name comparison ignores case; DESC swaps the operands instead of negating the
                // result.
                Collections.sort(items, new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem lhs, MediaItem rhs) {
                        return order.equals(SortOrder.ASC)
                                ? lhs.name.compareToIgnoreCase(rhs.name) : rhs.name.compareToIgnoreCase(lhs.name);
                    }
                });
                break;
            case "datetaken":
                Collections.sort(items, new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem lhs, MediaItem rhs) {
                        return order.equals(SortOrder.ASC)
                                ? compareValues(lhs.captureTime, rhs.captureTime) : compareValues(rhs.captureTime, lhs.captureTime);
                    }
                });
                break;
            case "duration":
                Collections.sort(items, new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem lhs, MediaItem rhs) {
                        // The "duration" column compares dateTaken, the field that both
                        // applyMetadata overrides fill with the metadata duration.
                        return order.equals(SortOrder.ASC)
                                ? compareValues(lhs.dateTaken, rhs.dateTaken) : compareValues(rhs.dateTaken, lhs.dateTaken);
                    }
                });
                break;
            case "width":
                Collections.sort(items, new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem lhs, MediaItem rhs) {
                        return order.equals(SortOrder.ASC)
                                ? compareValues(lhs.width, rhs.width) : compareValues(rhs.width, lhs.width);
                    }
                });
                break;
            case "_size":
                Collections.sort(items, new Comparator<MediaItem>() {
                    @Override
                    public int compare(MediaItem lhs, MediaItem rhs) {
                        return order.equals(SortOrder.ASC)
                                ? compareValues(lhs.size, rhs.size) : compareValues(rhs.size, lhs.size);
                    }
                });
                break;
            default:
                break;
        }
    }

    private static int compareValues(long lhs, long rhs) {
        // Compares directly instead of subtracting, because a long difference cast to int could
        // overflow or flip sign.
        return lhs < rhs ? -1 : lhs == rhs ? 0 : 1;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    interface OnMediaSelectListener {
        void onMediaSelected(MediaItem item);

        void onAudioTrimmed(MediaItem item, long trimStart, long trimEnd);
    }

    interface OnMediaClickListener {
        /**
         * Fires from the play icon of a selected video row.
         */
        void onMediaClicked(MediaItem item); // Only for videos
    }

    /**
     * An audio row that expands, when selected, into a trim editor with a preview player; times
     * are kept in microseconds and converted to milliseconds for the player and the labels.
     */
    final class AudioViewHolder extends MediaViewHolder {
        private final TextView artistText, rightDurationText, leftPositionText, playPositionText, totalDurationText;
        private final View trimRegion, playRegion, playheadContainer;
        private final ViewGroup mainContainer;
        final ViewGroup trimContainer;
        final ImageView addButton;
        private final ViewSwitcher playPauseSwitcher; // 0:play, 1:pause
        private final TrimView trimView;
        /**
         * Three seconds in microseconds; the add button rejects a shorter trim range.
         */
        private final long minDuration = 3000000L;
        /**
         * Set while a finger is on the clip area so the playback ticker does not overwrite the
         * playhead the user is dragging.
         */
        private AtomicBoolean touching = new AtomicBoolean(false);
        private ClipContainerView clipArea;

        AudioViewHolder(View itemView, final OnMediaSelectListener listener) {
            super(itemView);
            artistText = (TextView) itemView.findViewById(R.id.mediaItemArtist);
            addButton = (ImageView) itemView.findViewById(R.id.mediaPickerAudioAddButton);
            mainContainer = (ViewGroup) itemView.findViewById(R.id.mediaItemMain);
            // Selection is handled by the main container only, so touches on the trim area below
            // it do not change the selection.
            itemView.setOnClickListener(null); // Handled by mainContainer
            mainContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    focusedHolder = AudioViewHolder.this;
                    // Selecting a different row resets the trim range to -1 so initRange rebuilds
                    // it from the new item's duration, and stops any playing preview.
                    if (!isBlocked() && selectedPosition != getAdapterPosition()) {
                        trimStart = -1;
                        trimEnd = -1;
                        playheadPosition = 0;
                        selectedPosition = getAdapterPosition();
                        releasePlayer();
                        MediaPickerAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedPosition == getAdapterPosition()) {
                        // >= minDuration
                        if (trimEnd - trimStart < minDuration) {
                            App.showToast(R.string.media_duration_too_short);
                        }
                        else if (!DeviceUtils.isDoubleClick()) {
                            // The listener is called without a null check, so an audio adapter
                            // needs mediaSelectListener assigned before its rows are created.
                            listener.onAudioTrimmed(item, trimStart, trimEnd);
                            // Reporting the trim also collapses the row and stops playback.
                            selectedPosition = -1;
                            releasePlayer();
                            MediaPickerAdapter.this.notifyDataSetChanged();
                        }
                    }
                }
            });
            trimContainer = (ViewGroup) itemView.findViewById(R.id.audioItemTrimView);
            playPauseSwitcher = (ViewSwitcher) itemView.findViewById(R.id.mediaPickerPlayPauseSwitcher);

            clipArea = (ClipContainerView) itemView.findViewById(R.id.mediaPickerAudioTrimClipArea);
            trimView = (TrimView) trimContainer.findViewById(R.id.mediaPickerAudioTrimView);

            // Both switcher children share one listener, which tells play from pause by comparing
            // the view identity.
            playPauseSwitcher.getChildAt(0).setOnClickListener(controlClickListener);
            playPauseSwitcher.getChildAt(1).setOnClickListener(controlClickListener);

            // Completes the setup that needs a measured width: the first time the clip area goes
            // from zero to a positive width, it stores the content width without padding and then
            // runs the queued actions.
            clipArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    int oldWidth = oldRight - oldLeft;
                    int newWidth = right - left;
                    if (oldWidth != newWidth || oldWidth <= 0) {
                        if (oldWidth == 0 && newWidth > 0 && viewWidth != newWidth) {
                            viewWidth = newWidth - v.getPaddingStart() - v.getPaddingEnd();
                        }
                        // Queued actions run in insertion order and are then cleared, so each runs
                        // once per queued layout.
                        if (pendingLayout && pendingActions.size() > 0) {
                            for (Runnable action : pendingActions) {
                                if (action != null) {
                                    action.run();
                                }
                            }
                            pendingActions.clear();
                        }
                    }
                }
            });

            View.OnTouchListener clipTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    /* Handled only when all of the below are satisfied:
                     * 1. is layout finished (scaler initialized)
                     * 2. the player is playing
                     */
                    boolean editable = scaler != null && player != null && player.isPlaying();
                    // Returning false hands the event back to the default handling when there is
                    // nothing to scrub.
                    if (!editable) {
                        return false;
                    }
                    // Maps the touch x to time: with 50 px padding, x at 250 px and a scale of
                    // 200,000 µs per pixel, the playhead is 40,000,000 µs, which is 40 s.
                    playheadPosition = (long) ((event.getX() - v.getPaddingStart()) * scaler.scale);
                    boolean contains = trimStart <= playheadPosition && playheadPosition <= trimEnd;
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                            touching.set(true);
                            // Stops the parent list from taking the gesture as a scroll while the
                            // user drags the playhead.
                            v.getParent().requestDisallowInterceptTouchEvent(true);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_UP:
                            // Releasing inside the trim range seeks the player there (40,000,000
                            // µs becomes seekTo(40000) ms); releasing outside it stops playback.
                            if (contains) {
                                player.seekTo((int) (playheadPosition / 1000));
                            } else {
                                resetPlayback();
                            }
                            touching.set(false);
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                        default:
                            break;
                    }
                    // For a point outside the range, updatePlayhead(false) snaps the playhead back
                    // to trimStart.
                    updatePlayhead(contains);
                    return true;
                }
            };
            clipArea.setOnTouchListener(clipTouchListener);
            // The trim view passes its touches to the clip area's listener, so scrubbing works
            // over the handles as well.
            trimView.setTouchTarget(clipArea, clipTouchListener);

            // Each handle stores its end of the range before the base onTrimEnd re-lays out the
            // region and refreshes the labels.
            trimView.setLeftOnValueChangeListener(new TrimListener() {
                @Override
                public void onTrimEnd(long value) {
                    trimStart = value;
                    super.onTrimEnd(value);
                }
            });
            trimView.setRightOnValueChangeListener(new TrimListener() {
                @Override
                public void onTrimEnd(long value) {
                    trimEnd = value;
                    super.onTrimEnd(value);
                }
            });

            playPositionText = (TextView) itemView.findViewById(R.id.mediaPickerAudioPlayPosition);
            leftPositionText = (TextView) itemView.findViewById(R.id.mediaPickerAudioLeftPosition);
            rightDurationText = (TextView) itemView.findViewById(R.id.mediaPickerAudioRightDuration);
            totalDurationText = (TextView) itemView.findViewById(R.id.mediaPickerAudioTrimTotalDuration);
            trimRegion = itemView.findViewById(R.id.audio_item_trim_region);
            playRegion = itemView.findViewById(R.id.audio_item_play_region);
            playheadContainer = itemView.findViewById(R.id.timeline_playhead_container);
        }

        @Override
        final int getErrorThumbRes() {
            return R.drawable.thumbnail_music_unknown;
        }

        @Override
        final String getMimePrefix() {
            return "audio/";
        }

        @Override
        final void updateLabels() {
            // dateTaken holds the duration in microseconds; formatTime is given milliseconds.
            long durationMs = item.dateTaken / 1000;
            artistText.setText(item.album);
            durationText.setText(CommonUtils.formatTime(durationMs));
            // The tags record this row's position; the play click requires an Integer tag and
            // stores it as playingPosition.
            playPauseSwitcher.getChildAt(0).setTag(getAdapterPosition());
            playPauseSwitcher.getChildAt(1).setTag(getAdapterPosition());
            leftPositionText.setText(CommonUtils.formatTime(0));
            rightDurationText.setText(CommonUtils.formatTime(durationMs));
            clipArea.setPlayheadPosition(0);
        }

        @Override
        final Uri getItemUri() {
            return item.getAlbumArtUri();
        }

        @Override
        final int getDefaultThumbRes() {
            return R.drawable.thumbnail_music_default_n;
        }

        @Override
        public final MediaInfoUtils.MediaType getMediaType() {
            return MediaInfoUtils.MediaType.AUDIO;
        }

        @Override
        public final void applyMetadata(MediaInfoUtils.MediaInfo metadata) {
            // Audio metadata only updates the duration, which drives the scale, the default
            // trimEnd and the length check.
            item.dateTaken = metadata.duration;
        }

        @Override
        final int getUnsupportedMessage() {
            // Files shorter than 1 s (1,000,000 µs) get the too-short message instead of the
            // generic format message.
            if (item.dateTaken < 1000000L) {
                return R.string.media_duration_too_short;
            }
            return super.getUnsupportedMessage();
        }

        /**
         * Switches the icon, playhead, play region and trim indicator together; starting playback
         * also clears any handle selection.
         */
        private void applyPlaybackState(boolean playing) {
            showPlayState(playing);
            updatePlayhead(playing);
            updateRegion(playing);
            trimView.setIndicatorVisible(!playing);
            if (playing) {
                trimView.clearSelection();
            }
        }

        MediaPlayer player;
        private void showPlayState(boolean playing) {
            playPauseSwitcher.setDisplayedChild(playing ? 1 : 0);
        }

        final Runnable scaleUpdater = new Runnable() {
            @Override
            public void run() {
                updateScaler();
            }
        };

        private int viewWidth = 1;
        AdSizeCalculator scaler;
        boolean pendingLayout;
        List<Runnable> pendingActions = new ArrayList<>();
        final void updateScaler() {
            // Microseconds per pixel: a 180,000,000 µs track over 900 px gives a scale of 200,000.
            double scale = 1d * item.dateTaken / viewWidth;
            scaler = new AdSizeCalculator(context, scale);
            trimView.setScaler(scaler);
        }

        private View.OnClickListener controlClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each play tap builds a new player for the selected item. prepare runs
                // synchronously, seekTo moves to trimStart in ms, and start runs only after the
                // seek completes, so playback always begins at the trim start, and the ticker is
                // posted only then.
                if (v.equals(playPauseSwitcher.getChildAt(0))) {
                    if (v.getTag() instanceof Integer) {
                        // The file comes from the selected position, not from the tag; the play
                        // button is shown only on the expanded, selected row.
                        MediaItem item = items.get(selectedPosition);
                        final AudioViewHolder holder = AudioViewHolder.this;
                        holder.releasePlayer();
                        holder.player = new MediaPlayer();
                        try {
                            holder.player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            holder.player.setDataSource(item.title);
                            holder.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    holder.resetPlayback();
                                }
                            });
                            holder.player.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                                @Override
                                public void onSeekComplete(MediaPlayer mp) {
                                    holder.player.start();
                                    handler.postDelayed(playbackTicker, updateIntervalMs);
                                }
                            });
                            holder.player.prepare();
                            holder.player.seekTo((int) (trimStart / 1000));
                        } catch (Throwable t) {
                            holder.releasePlayer();
                            return;
                        }
                        applyPlaybackState(true);
                        playingPosition = (int) v.getTag();
                    }
                } else if (v.equals(playPauseSwitcher.getChildAt(1))) {
                    resetPlayback();
                }
            }
        };

        Handler handler = new Handler();
        private Runnable layoutRunnable = new Runnable() {
            @Override
            public void run() {
                layoutTrim();
            }
        };
        /**
         * Interval in milliseconds between playhead updates while a preview plays.
         */
        final int updateIntervalMs = 80;
        /**
         * The ticker reposts itself every 80 ms while a player exists. releasePlayer() also
         * removes it.
         */
        final Runnable playbackTicker = new Runnable() {
            @Override
            public void run() {
                if (player != null) {
                    long msec = player.getCurrentPosition();
                    // trimEnd is in microseconds and the player position in milliseconds: a
                    // trimEnd of 60,000,000 stops playback after 60,000 ms.
                    if (msec > (trimEnd / 1000)) { // uSec
                        releasePlayer();
                        // The player is released either way; the UI is left to the touch handler
                        // while a drag is in progress.
                        if (!touching.get()) {
                            applyPlaybackState(false);
                        }
                    } else {
                        playheadPosition = msec * 1000;
                        if (!touching.get()) {
                            applyPlaybackState(true);
                        }
                    }
                }
                // Checked again because releasePlayer above may have cleared the player, which
                // ends the ticker loop.
                if (player != null) {
                    handler.postDelayed(this, updateIntervalMs);
                }
            }
        };

        /**
         * layoutTrim divides by the scale, so it is deferred until the first layout has created
         * the scaler.
         */
        final void runWhenScaled() {
            if (scaler == null) {
                pendingLayout = true;
                pendingActions.add(layoutRunnable); // Run on the next layout change
            } else {
                layoutTrim();
            }
        }

        final void initRange() {
            if (trimStart < 0) {
                trimStart = 0;
            }
            if (trimEnd < 0) {
                // Defaults the end to the full length, so a new selection covers the whole track.
                trimEnd = item.dateTaken; // dateTaken is duration
            }
        }

        private void layoutTrim() {
            initRange();
            trimView.setReferrer(new TrimView.TrimRange(trimStart, trimEnd, 0, item.dateTaken, true));
            // Converts microseconds to pixels: with a scale of 200,000, a trimStart of 30,000,000
            // puts the region at 150 px, and a 60,000,000 end gives a width of 150 px.
            float left = (float) (trimStart * (1 / scaler.scale));
            int width = (int) Math.round((trimEnd - trimStart) * (1 / scaler.scale));

            trimRegion.setTranslationX(left);
            trimRegion.getLayoutParams().width = width;
        }

        final void updateTimeLabels() {
            leftPositionText.setText(CommonUtils.formatTime(trimStart / 1000));
            rightDurationText.setText(CommonUtils.formatTime(trimEnd / 1000));
            totalDurationText.setText(CommonUtils.formatTime((trimEnd - trimStart) / 1000));
        }

        final void updatePlayhead(boolean playing) {
            if (!playing) {
                // When not playing, the playhead always shows the trim start.
                playheadPosition = trimStart; // Reset playhead to the trim start
            }
            playPositionText.setText(CommonUtils.formatTime(playheadPosition / 1000));
            // The clip area takes the playhead as a fraction of the whole track, e.g. 40 s of 180
            // s is about 0.22.
            clipArea.setPlayheadPosition(1f * playheadPosition / item.dateTaken);

            if (playing) {
                trimView.clearSelection();
                trimView.setIndicatorVisible(false);
            }
            playPositionText.setVisibility(playing ? View.VISIBLE : View.GONE);
            totalDurationText.setVisibility(playing ? View.GONE : View.VISIBLE);

            updateRegion(playing);
            playheadContainer.setVisibility(playing ? View.VISIBLE : View.GONE);
        }

        private void updateRegion(boolean playing) {
            playRegion.setVisibility(playing ? View.VISIBLE : View.GONE);
            if (playing) {
                // The play region spans from the trim start to the current playhead, using the
                // same pixel conversion as layoutTrim.
                float left = Math.round(trimStart * (1 / scaler.scale));
                int width = (int) Math.round((playheadPosition - trimStart) * (1 / scaler.scale));

                // Play region width (rounded)
                playRegion.setTranslationX(left);
                playRegion.getLayoutParams().width = width;
            }
        }

        final void releasePlayer() {
            // Cleared even when no player exists, so a rebind never shows a stale play state.
            playingPosition = -1;
            if (player != null) {
                // The listeners are removed first so a completion or seek callback cannot act on a
                // released player.
                player.setOnCompletionListener(null);
                player.setOnSeekCompleteListener(null);
                player.stop();
                player.release();
                player = null;
            }
            // Removes the pending ticker so it cannot run after the player is gone.
            handler.removeCallbacks(playbackTicker);
        }

        final void resetPlayback() {
            releasePlayer();
            applyPlaybackState(false);
        }

        /**
         * Shared handle listener: starting a drag stops playback, and ending one re-lays out the
         * trim region, refreshes the labels and resets the playhead.
         */
        class TrimListener implements TrimView.TrimChangeListener {
            @Override
            public void onTrimEnd(long value) {
                runWhenScaled();
                updateTimeLabels();
                updatePlayhead(false);
            }

            @Override
            public final void onTrimStart() {
                resetPlayback();
            }

            @Override
            public final void onTrimming(long value) {
            }
        }
    }

    /**
     * Picker row for a photo: a first tap selects it, and a second tap on the selected row adds it
     * through the add button.
     */
    private class ImageViewHolder extends MediaViewHolder {
        final View playIcon;
        final ImageView addButton;

        ImageViewHolder(View itemView, final OnMediaSelectListener listener) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    focusedHolder = ImageViewHolder.this;
                    if (!isBlocked()) {
                        // A tap on the already selected row is treated as a tap on the add button.
                        if (selectedPosition == getAdapterPosition()) {
                            addButton.callOnClick();
                        } else {
                            selectedPosition = getAdapterPosition();
                            MediaPickerAdapter.this.notifyDataSetChanged();
                        }
                    }
                }
            });

            playIcon = itemView.findViewById(R.id.mediaItemPlay);
            addButton = (ImageView) itemView.findViewById(R.id.mediaItemAddButton);
            addButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The add button acts only for the selected row, and a fast double tap is
                    // ignored.
                    if (selectedPosition == getAdapterPosition()) {
                        if (!DeviceUtils.isDoubleClick()) {
                            // Selection is cleared and the list refreshed before the listener is
                            // told about the item.
                            selectedPosition = -1;
                            MediaPickerAdapter.this.notifyDataSetChanged();
                            if (listener != null) {
                                listener.onMediaSelected(item);
                            }
                        }
                    }
                }
            });
        }

        @Override
        int getErrorThumbRes() {
            return R.drawable.thumbnail_picture_unknown;
        }

        @Override
        int getDefaultThumbRes() {
            return R.drawable.thumbnail_photo_default_n;
        }

        @Override
        String getMimePrefix() {
            return "image/";
        }

        @Override
        void updateLabels() {
        }

        @Override
        public MediaInfoUtils.MediaType getMediaType() {
            return MediaInfoUtils.MediaType.IMAGE;
        }

        /**
         * The chosen row shows its add button and the selected background; the others are
         * transparent.
         */
        void setChosen(boolean chosen) {
            addButton.setVisibility(chosen ? View.VISIBLE : View.GONE);
            itemView.setBackgroundColor(chosen ?
                    context.getResources().getColor(R.color.item_selected_background)
                    : Color.TRANSPARENT);
        }

    }

    /**
     * Row for the video tab; isVideo decides from the item kind whether it behaves as a video or
     * as a photo.
     */
    private final class VideoViewHolder extends ImageViewHolder {

        VideoViewHolder(View itemView, final OnMediaSelectListener selectListener,
                        final OnMediaClickListener clickListener
        ) {
            super(itemView, selectListener);
            if (playIcon != null) {
                playIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening the video needs the row to be selected, and double taps are
                        // ignored.
                        if (selectedPosition == getAdapterPosition() && !DeviceUtils.isDoubleClick()) {
                            if (clickListener != null) {
                                clickListener.onMediaClicked(item);
                            }
                        }
                    }
                });
            }
            // The item is still null during construction, so isVideo returns true and the duration
            // label starts visible.
            durationText.setVisibility(isVideo() ? View.VISIBLE : View.INVISIBLE);
        }

        @Override
        final int getErrorThumbRes() {
            return isVideo() ? R.drawable.thumbnail_video_unknown : R.drawable.thumbnail_picture_unknown;
        }

        @Override
        final int getDefaultThumbRes() {
            return isVideo() ? R.drawable.thumbnail_video_default_n : R.drawable.thumbnail_photo_default_n;
        }

        @Override
        final String getMimePrefix() {
            return isVideo() ? "video/" : "image/";
        }

        @Override
        final void updateLabels() {
            if (isVideo()) {
                durationText.setText(CommonUtils.formatTime(item.dateTaken / 1000));
            } else {
                durationText.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public final MediaInfoUtils.MediaType getMediaType() {
            return isVideo() ? MediaInfoUtils.MediaType.VIDEO : MediaInfoUtils.MediaType.IMAGE;
        }

        @Override
        public final void applyMetadata(MediaInfoUtils.MediaInfo metadata) {
            // Video metadata replaces rotation, duration and size, so the resolution checks and
            // the landscape highlight use the measured values.
            item.rotation = metadata.orientation;
            item.dateTaken = metadata.duration;
            item.width = metadata.getSize().width;
            item.height = metadata.getSize().height;

            if (highlightEnabled && item.isLandscape()) {
                int title_color = context.getResources().getColor(R.color.app_main_blue);
                titleText.setTextColor(title_color);
            } else {
                titleText.setTextColor(Color.WHITE);
            }
        }

        @Override
        final boolean isBlocked() {
            if (super.isBlocked()) {
                return true;
            } else {
                // Only videos over the allowed resolution are blocked; photos can be selected at
                // any resolution.
                boolean isUnsupportVideo = !DeviceCapabilityDetector.isResolutionAllowed(item.width, item.height) && isVideo(); // Allow photo selected even resolution exceed!
                if (isUnsupportVideo) {
                    App.showToast(getUnsupportedMessage());
                }
                return isUnsupportVideo;
            }
        }

        @Override
        final boolean hasMetadataError() {
            // For videos the metadata counts as loaded only when it is supported and the
            // resolution is allowed; otherwise bindMetadata shows the error image.
            return isVideo() ? super.hasMetadataError() && DeviceCapabilityDetector.isResolutionAllowed(item.width, item.height) : super.hasMetadataError();
        }

        @Override
        final int getUnsupportedMessage() {
            // Resolution is checked before duration, so a high-resolution clip of 0.5 s gets the
            // resolution message.
            if (!DeviceCapabilityDetector.isResolutionAllowed(item.width, item.height)) {
                return R.string.media_resolution_too_high;
            } else if (item.dateTaken < 1000000) { // 1s
                return R.string.media_duration_too_short;
            }
            return super.getUnsupportedMessage();
        }

        private boolean isVideo() {
            // A null item counts as a video, which is the case while the base constructor picks
            // the error thumbnail before any item is bound.
            return item == null || item.kind == MediaItem.MediaKind.VIDEO;
        }

        @Override
        final void setChosen(boolean chosen) {
            super.setChosen(chosen);
            playIcon.setVisibility(isVideo() && chosen ? View.VISIBLE : View.GONE);
            // Chosen rows hide the duration label to make room for the play icon, which appears
            // only for videos.
            durationText.setVisibility(chosen ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Shared row state: the bound item, its pending metadata task, the loaded metadata and the
     * MIME support flag, with hooks that each row type fills in.
     */
    abstract class MediaViewHolder extends RecyclerView.ViewHolder {
        final TextView titleText, durationText;
        final ImageView thumb;
        final ViewSwitcher viewSwitcher;
        MediaItem item = null;
        AsyncTask loadTask = null;
        MediaInfoUtils.MediaInfo metadata;
        boolean supported = false;

        MediaViewHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.mediaItemThumb);
            titleText = (TextView) itemView.findViewById(R.id.mediaItemTitle);
            durationText = (TextView) itemView.findViewById(R.id.mediaItemDuration);
            viewSwitcher = (ViewSwitcher) itemView.findViewById(R.id.mediaItemViewSwitcher);
            // getErrorThumbRes is called from the constructor, before any item is bound and before
            // subclass fields are set, so the overrides here use only constants or the null-item
            // case.
            ImageView errorImage = (ImageView) viewSwitcher.getChildAt(1);
            errorImage.setImageDrawable(itemView.getResources().getDrawable(getErrorThumbRes()));
        }

        abstract int getErrorThumbRes();

        abstract String getMimePrefix();

        abstract int getDefaultThumbRes();

        abstract void updateLabels();
        abstract MediaInfoUtils.MediaType getMediaType();
        protected void applyMetadata(MediaInfoUtils.MediaInfo metadata) {}

        boolean isBlocked() {
            // While metadata is still loading the row silently refuses selection, with no toast.
            boolean loading = loadTask != null && !loadTask.isCancelled() && loadTask.getStatus() != AsyncTask.Status.FINISHED;
            if (loading) {
                return true;
            }
            // A row is selectable when its MIME type matched and its metadata is either not loaded
            // yet or marked supported; otherwise a toast explains why.
            if (supported && (metadata == null || metadata.isSupported)) {
                return false;
            }
            App.showToast(getUnsupportedMessage());
            return true;
        }

        Uri getItemUri() {
            return item.getUri();
        }

        boolean hasMetadataError() {
            // True only when metadata is present and marked supported; bindMetadata then hides the
            // error switcher.
            return metadata == null ? false : metadata.isSupported;
        }

        /* Change message for each extension pt */
        int getUnsupportedMessage() {
            return R.string.media_format_not_support;
        }

        /**
         * applyMetadata runs before updateLabels so the labels show the new duration; the metadata
         * is stored afterwards for isBlocked and hasMetadataError.
         */
        final void bindMetadata(MediaInfoUtils.MediaInfo metadata) {
            applyMetadata(metadata);
            updateLabels();
            this.metadata = metadata;

            // A supported result hides the switcher; otherwise it stays visible on child 1, the
            // error image.
            if (hasMetadataError()) {
                viewSwitcher.setVisibility(View.GONE);
            } else {
                viewSwitcher.setVisibility(View.VISIBLE);
                viewSwitcher.setDisplayedChild(1);
            }
        }
    }
}
