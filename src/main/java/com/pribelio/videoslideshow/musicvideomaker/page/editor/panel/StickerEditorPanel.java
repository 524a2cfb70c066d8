/*
 * Lets the user place, trim, move, resize, rotate and delete stickers on the editor timeline, and
 * shows them on a track under the project's video clips and titles. Stickers live in track 3 of
 * the host's MediaSource, and each sticker is mirrored by a TrackClipView in stickerTrackView
 * whose R.id.timeline_unit tag holds the same TimelineEntry, so edits to a view's entry edit the
 * project directly. Picking an item from the library builds an entry at the playhead, inserts it
 * into the source, adds its view and selects it. The selection drives the TrimView bounds, the
 * delete button and the on-preview ResizerView, whose pixel geometry is converted to and from the
 * clip's first Transform as fractions of the preview size. onViewCreated must run after onAttach,
 * because nearly every step goes through callbacks.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.bumptech.glide.Glide;
import com.torletro.util.MediaInfo;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem2;
import com.pribelio.videoslideshow.musicvideomaker.libraries.ParticleTemplate;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.BaseEditorFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.ProgressListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.SimpleProgressListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.SwitcherController;
import com.pribelio.videoslideshow.musicvideomaker.page.samples.SampleAdapter;
import com.pribelio.videoslideshow.musicvideomaker.page.samples.SampleListController;
import com.pribelio.videoslideshow.musicvideomaker.page.sticker.StickerDownloadActivity;
import com.pribelio.videoslideshow.musicvideomaker.thumbnail.ThumbnailCache;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Clip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaSource;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ParticleClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transform;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.AdSizeCalculator;
import com.pribelio.videoslideshow.musicvideomaker.widget.ClipThumbnailHostView;
import com.pribelio.videoslideshow.musicvideomaker.widget.ResizerView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TimelineContentTrackView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TimelineHorizontalScrollView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TimelineScalableView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TrackClipView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TrimView;

import java.io.File;
import java.util.Collections;

public class StickerEditorPanel extends BaseEditorFragment {
    private static final String TAG = StickerEditorPanel.class.getSimpleName();

    /**
     * Holds one TrackClipView per sticker, in the order they were added; its child count is the
     * loop bound for hit tests, trim bounds and relayout.
     */
    RelativeLayout stickerTrackView;

    private View emptyTrackView;
    private View playheadContainer;
    private TimelineContentTrackView contentTrack;
    private TimelineHorizontalScrollView scrollView;
    private FrameLayout timelineContainer;
    private AdSizeCalculator scaler;

    @Deprecated
    private TextView positionText;

    private ViewSwitcher playPauseSwitcher;
    private SwitcherController playPauseController;
    private View deleteButton;
    private RecyclerView libraryRecycler;
    private TrimView trimView;
    PanelCallbacks callbacks;

    private SampleListController stickerAdapter;
    private ResizerView resizer;
    /**
     * The sticker view being edited, or null when nothing is selected; only selectClip assigns it.
     */
    TrackClipView selectedClip = null;
    /**
     * Set from the download activity's result and consumed and cleared in the next onResume, once
     * the library adapter has been rebuilt.
     */
    private String pendingDownloadGuid;

    // set by the first progress callback; later progress callbacks no longer move the timeline
    private boolean timelineBusy = false;

    private View swipePane;
    /**
     * Keeps the scroll position and time label in step with playback and seeks that come from the
     * host.
     */
    private SimpleProgressListener timelinePositionListener = new SimpleProgressListener() {
        @Override
        public void onProgressChanged(long currentTimeUs, long endTimeUs) {
            if (!timelineBusy) {
                timelineBusy = true;
                updatePosition(currentTimeUs);
            }
        }

        @Override
        public void onPlaybackUpdate(long currentTimeUs, long endTimeUs) {
            updatePosition(currentTimeUs);
        }

        @Override
        public void onSeekTo(long currentTimeUs, long endTimeUs) {
            updatePosition(currentTimeUs);
        }

        // Scrolls the timeline to positionUs and shows the same time in the label, so the two
        // never disagree.
        private void updatePosition(long positionUs) {
            scrollView.seekTo(positionUs);
            positionText.setText(formatSeconds(positionUs));
        }
    };
    /**
     * With nothing selected, a touch on the preview selects the sticker under the playhead by
     * running its click listener, and consumes the touch; in every other case the touch passes on.
     */
    private View.OnTouchListener clipAtPlayheadTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (selectedClip == null) {
                TrackClipView clipView = findClipAt(getPlayheadTime());
                if (clipView != null) {
                    clipView.callOnClick();
                    return true;
                }
            }
            return false;
        }
    };
    /**
     * Any touch on the timeline drops the current selection; it returns false so scrolling still
     * works.
     */
    private View.OnTouchListener scrollTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (selectedClip != null) {
                clearSelection();
            }
            return false;
        }
    };

    /**
     * Receives the sticker library's item taps, previews and the request for more stickers.
     */
    private SampleAdapter.Listener stickerCallback = new SampleAdapter.Listener() {
        @Override
        public void onStickerClick(MediaItem2 item) {
            active = true;
            // Returns null when the playhead sits on a sticker or no free time follows it, which
            // shows the toast instead.
            TimelineEntry entry = createEntryAtPlayhead(item);
            if (entry == null) {
                App.showToast(getString(R.string.panel_st_cannot_add_at_position));
            } else {
                // The entry is inserted into the media source before its view is made, so the view
                // and the project share one TimelineEntry object.
                insertSticker(entry);
                TrackClipView clipView = createTrackClipView(entry);
                selectClip(clipView);
                refreshTimeline();
            }
        }

        @Override
        public void onStickerPreview(MediaItem2 item) {
            // The preview entry starts at 0 and lasts the sticker's own duration; it is not put
            // into any track.
            callbacks.previewSticker(createEntry(item));
        }

        @Override
        public void onMoreStickersClick(boolean isPortrait) {
            Intent intent = new Intent(getActivity(), StickerDownloadActivity.class);
            intent.putExtra("StickerDownloadActivity.Is_Portrait", isPortrait);
            // The same request code is matched in onActivityResult to pick up the downloaded
            // sticker's GUID.
            startActivityForResult(intent, 40001);
        }
    };

    /**
     * Builds an entry at time 0 whose length is the sticker's own duration, since -1 selects it.
     */
    private static TimelineEntry createEntry(MediaItem2 sticker) {
        return createEntry(sticker, 0, -1);
    }

    private static TimelineEntry createEntry(MediaItem2 sticker, long begin, long durationUs) {
        Clip clip = createClip(sticker.mediaInfo);
        // A negative durationUs means use the sticker's full length; otherwise the given length is
        // kept, even when shorter.
        durationUs = durationUs < 0 ? sticker.durationUs : durationUs;
        clip.inTimeUs = 0;
        clip.outTimeUs = durationUs;
        TimelineEntry entry = new TimelineEntry();
        entry.clip = clip;
        entry.beginUs = begin;
        entry.endUs = begin + durationUs;
        return entry;
    }

    /**
     * Picks the clip type from the media type: a ParticleClip built from the template folder, or a
     * MediaClip for an image file with its size, scale, origin and animation frames.
     */
    private static Clip createClip(MediaInfo mediaInfo) {
        Clip clip;
        // type 4 is a particle template
        if (mediaInfo.mediaType == 4) {
            // The template's folder, file name and parameters give the two paths and the settings
            // the ParticleClip is built from.
            ParticleTemplate template = new ParticleTemplate(mediaInfo.getFolder(), mediaInfo.fileName, mediaInfo.sku, mediaInfo.durationUs);
            clip = new ParticleClip(template.folderPath + File.separator + "TitleTemplate.xml",
                    template.folderPath + File.separator + template.fileName, template.parameters);
            clip.originalDurationUs = template.durationUs;
            clip.outTimeUs = template.durationUs;
        } else {
            // The clip's path is the absolute path of fileName inside the media's folder;
            // bindClipView and selectClip later check that this file exists.
            MediaClip mediaClip = new MediaClip(new File(mediaInfo.getFolder(), mediaInfo.fileName).getAbsolutePath(),
                    MediaInfo.getMimeType(), mediaInfo.width, mediaInfo.height, MediaInfo.getOrientation(), mediaInfo.scaleX, mediaInfo.scaleY, mediaInfo.originX, mediaInfo.originY);
            clip = mediaClip;
            mediaClip.animationImages = mediaInfo.getAnimationImages();
            mediaClip.animationDurationMs = mediaInfo.animationDurationMs;
        }
        return clip;
    }

    /**
     * Finds the longest gap that starts at the playhead and caps it at the sticker's length.
     * Example: playhead 2 s, stickers at 0 to 1 s and 5 to 7 s, total 10 s, sticker 4 s; max drops
     * to 5 s, the gap is 3 s, and the entry runs from 2 s to 5 s.
     */
    private TimelineEntry createEntryAtPlayhead(MediaItem2 sticker) {
        long playhead = getPlayheadTime();
        // only if the playhead is not on any sticker
        if (findClipAt(playhead) == null) {
            Clip clip = createClip(sticker.mediaInfo);

            // free time from the playhead up to the next sticker
            long duration = 0;
            long max = getTotalDuration(); // the available sticker range
            boolean overlapped = false;
            // Each sticker that starts at or after the playhead can shorten the gap; those that
            // end before it are ignored.
            for (int i = 0; i < stickerTrackView.getChildCount(); i++) {
                TrackClipView clipView = (TrackClipView) stickerTrackView.getChildAt(i);
                TimelineEntry clipRef = getClipRef(clipView);
                // Strict bounds here; a playhead exactly on a sticker's edge was already rejected
                // by findClipAt, which tests inclusively.
                if (clipRef.beginUs < playhead && playhead < clipRef.endUs) {
                    overlapped = true;
                    break;
                }
                if (clipRef.beginUs >= playhead) {
                    max = Math.min(clipRef.beginUs, max);
                }
            }
            if (!overlapped) {
                duration = max - playhead;
            }

            // A zero gap arises when the next sticker starts exactly at the playhead, or the
            // playhead is at the end of the project.
            if (duration <= 0) {
                return null;
            }

            duration = Math.min(duration, sticker.durationUs);
            clip.inTimeUs = 0;
            clip.outTimeUs = duration;
            return createEntry(sticker, playhead, duration);
        }
        return null;
    }

    /**
     * Two instances of one listener class, told apart by which trim handle they serve.
     */
    private final TrimBoundaryListener leftTrimListener = new TrimBoundaryListener(true);
    private final TrimBoundaryListener rightTrimListener = new TrimBoundaryListener(false);
    /**
     * Toggles selection of a tapped sticker and, when the playhead lies outside it, seeks to its
     * nearer end. Example: sticker 3 to 6 s; playhead 1 s seeks to 3 s, playhead 8 s seeks to 6 s,
     * playhead 4 s does not seek.
     */
    private final View.OnClickListener clipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) {
                clearSelection();
            } else {
                if (getClipItem(v) instanceof MediaClip) {
                    // A tap on an image sticker is reported as a change before it is selected.
                    callbacks.markStickerChanged();
                }
                selectClip((TrackClipView) v);
            }
            TimelineEntry range = getClipRef(v);
            long playhead = getPlayheadTime();
            boolean outside = !(range.beginUs <= playhead && range.endUs >= playhead);
            long seekTo = playhead < range.beginUs ? range.beginUs : range.endUs;
            if (outside) {
                scrollView.seekTo(seekTo);
                callbacks.onSeekTo(seekTo);
            }
        }
    };
    /**
     * Puts the first frame of the selected image into the resizer once the thumbnail is ready.
     */
    private ThumbnailCache.ThumbnailListener bitmapCallback = new ThumbnailCache.ThumbnailListener() {
        @Override
        public void onThumbnail(final Bitmap bitmap) {
            // The result is ignored when the activity is gone, and the view change is posted to
            // the UI thread.
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        resizer.setContent(new BitmapDrawable(getActivity().getResources(), bitmap));
                    }
                });
            }
        }

        @Override
        public void onFrame(int index, long usTime, Bitmap frame) {

        }
    };


    /**
     * Moves one edge of the selected sticker to timeUs: the left edge changes beginUs and
     * repositions the view, the right edge changes only endUs.
     */
    private void applyTrimEdge(long timeUs, boolean left) {
        if (selectedClip != null) {
            TimelineEntry entry = getClipRef(selectedClip);
            if (left) {
                entry.beginUs = timeUs;
                setClipPosition(selectedClip, entry.beginUs);
            } else {
                entry.endUs = timeUs;
            }
            // The clip's out time follows the entry's new length, so the clip always plays from
            // its start for the trimmed duration.
            entry.clip.outTimeUs = entry.getDurationUs();
            // Only the width is refreshed here; the thumbnail is not reloaded on each drag step.
            bindClipView(selectedClip, entry.getDurationUs(), false);
            // Neighbour limits are recomputed so the TrimView's range stays valid after the edge
            // moved.
            updateTrimBounds();
        }
    }

    /**
     * Puts the entry into track 3 at the position that keeps the track ordered by time. Example:
     * stickers end at 1 s and 4 s and one starts at 9 s; a new entry at 5 s gets index 2.
     */
    private void insertSticker(TimelineEntry entry) {
        int index = 0;
        for (int i = 0; i < stickerTrackView.getChildCount(); i++) {
            TimelineEntry range = getClipRef(stickerTrackView.getChildAt(i));
            // A sticker ending exactly where the new one begins still counts as before it.
            if (range.endUs <= entry.beginUs) {
                index++;
            }
        }
        // Add to timeline, track 3 holds the stickers
        callbacks.getMediaSource().insertClip(3, index, entry);
        callbacks.markStickerChanged();
    }

    /**
     * Finds the track 3 entry with the same begin and end as the view's entry, removes it from the
     * source and the view from the track, then clears the selection.
     */
    private void removeSticker(TrackClipView clip) {
        TimelineEntry range = getClipRef(clip);
        TimelineEntry timelineEntry;
        boolean found = false;
        int index = -1;
        // The loop stops at the first match, so index is the first entry with identical times.
        for (int i = 0; i < getStickerCount() && !found; i++) {
            timelineEntry = getStickerClip(i);
            found = timelineEntry.beginUs == range.beginUs && timelineEntry.endUs == range.endUs;
            if (found) {
                index = i;
            }
        }
        // remove from timeline
        callbacks.getMediaSource().removeClipAt(3, index);
        stickerTrackView.removeView(clip);
        clearSelection();
    }

    /**
     * Builds the whole panel: looks up its views, draws the read-only video and title track,
     * restores sticker views from the source, and wires the timeline, trim and resizer listeners.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host prepares its timeline before any clip count or clip is read from the media
        // source below.
        callbacks.prepareTimeline();
        deleteButton = view.findViewById(R.id.stickerDelete);
        playPauseSwitcher = (ViewSwitcher) view.findViewById(R.id.stickerPlayPauseSwitcher);
        swipePane = view.findViewById(R.id.stickerPanelSwipePane);
        emptyTrackView = view.findViewById(R.id.track_pre_empty_view);
        playheadContainer = view.findViewById(R.id.timeline_playhead_container);
        stickerTrackView = (RelativeLayout) view.findViewById(R.id.stickerTrackView);
        contentTrack = (TimelineContentTrackView) view.findViewById(R.id.timelineContentTrackView);
        scrollView = (TimelineHorizontalScrollView) view.findViewById(R.id.contentTrackScrollView);
        timelineContainer = (FrameLayout) view.findViewById(R.id.timelineContainerView);
        positionText = (TextView) view.findViewById(R.id.panelPositionTime);
        trimView = (TrimView) view.findViewById(R.id.btn_trim_indicator);
        libraryRecycler= (RecyclerView) view.findViewById(R.id.stickerLibraryRecyclerView);
        // The resizer belongs to the host's preview, not to this panel's layout, so its listeners
        // are set here and removed in onPanelShown.
        resizer = callbacks.getResizerView();

        scaler = scrollView.getScaler();
        // Hiding via the switcher also drops the current selection before the default handling
        // runs.
        playPauseController = new SwitcherController(playPauseSwitcher, callbacks.getSwitcherCallbacks(), 0, 1) {
            @Override
            public void onHideClick(View v) {
                if (selectedClip != null) {
                    clearSelection();
                }
                super.onHideClick(v);
            }
        };
        callbacks.bindSwitcher(playPauseController);


        if (swipePane != null) {
            swipePane.setVisibility(View.GONE);
            swipePane.setOnTouchListener(null);
        }
        // The empty view before the track is half a screen wide, the same half-screen margin
        // refreshTimeline adds after the track, so the centred playhead can reach both ends.
        emptyTrackView.setLayoutParams(new LinearLayout.LayoutParams(DeviceUtils.getScreenWidth() / 2, ViewGroup.LayoutParams.MATCH_PARENT));

        // Title track 1: an intro, when present, is the first title and goes before the video
        // thumbnails.
        TimelineEntry range = getTitleClip(0);
        if (range != null) {
            TextClip titleClip = (TextClip) range.clip;
            if (titleClip.isIntro) {
                addTextClipView(range, titleClip.text);
            }
        }
        addThumbnailClips();
        // The second-to-last title is shown after the thumbnails only when it is an outro.
        range = getTitleClip(getTitleCount() - 2);
        if (range != null) {
            TextClip titleClip = (TextClip) range.clip;
            if (titleClip.isOutro) {
                addTextClipView(range, titleClip.text);
            }
        }
        // The last title is shown when it is either credits or an outro.
        range = getTitleClip(getTitleCount() - 1);
        if (range != null) {
            TextClip titleClip = (TextClip) range.clip;
            if (titleClip.isCredits) {
                addTextClipView(range, titleClip.text);
            } else if (titleClip.isOutro) {
                addTextClipView(range, titleClip.text);
            }
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedClip != null) {
                    active = true;
                    removeSticker(selectedClip);
                }
            }
        });
        // Stays disabled until selectClip selects a sticker.
        deleteButton.setEnabled(false);

        // When the scrollView's position changed, automatic change other modules' UI
        scrollView.addScrollListener(scrollListener);
        // Touching the timeline clears the selection through scrollTouchListener.
        scrollView.setOnTouchListener(scrollTouchListener);
        // While zooming, each sticker view is resized and moved to the new scale without reloading
        // images; the full refresh waits until zooming ends.
        scrollView.setScaleListener(new TimelineHorizontalScrollView.ScaleListener() {
            @Override
            public void onScaleChanged() {
                for (int i = 0; i < stickerTrackView.getChildCount(); i++) {
                    TrackClipView clipView = (TrackClipView) stickerTrackView.getChildAt(i);
                    TimelineEntry clipRef = getClipRef(clipView);
                    bindClipView(clipView, clipRef.getDurationUs(), false);
                    setClipPosition(clipView, clipRef.beginUs);
                }
            }

            @Override
            public void onScaleFinished() {
                refreshTimeline();
            }
        });

        // Both trim handles report to the same listener class, one instance per edge.
        trimView.setLeftOnValueChangeListener(leftTrimListener);
        trimView.setRightOnValueChangeListener(rightTrimListener);
        // The trim view shares the scroll view's scaler, so its pixel positions match the sticker
        // views.
        trimView.setTrimBoundaryViewBackground(getResources().getDrawable(R.drawable.border_trim_title));
        trimView.setScaler(scaler);

        // Sticker views are rebuilt from track 3, so the panel shows what the project already
        // holds.
        restoreStickerViews();

        resizer.setVisibility(View.INVISIBLE);
        resizer.setResizeListener(resizeListener);
        resizer.setDegreeListener(degreeListener);
        resizer.setCornerButtonClickListener(cornerClickListener);

        // The preview and timeline touch listeners are set last, after every view they use exists.
        callbacks.setPreviewTouchListener(clipAtPlayheadTouchListener);
        callbacks.setTimelineTouchListener(scrollTouchListener);

        refreshTimeline();
        // Seeks to the current position so the preview shows the frame under the playhead.
        callbacks.onSeekTo(getPlayheadTime());
    }

    @Override
    public void onResume() {
        super.onResume();

        // The adapter is rebuilt on every resume, with the project's wide-aspect flag passed in.
        stickerAdapter = new SampleListController(libraryRecycler, stickerCallback, callbacks.getMediaSource().isWideAspect());

        refreshTimeline();

        if (pendingDownloadGuid != null) {
            SampleAdapter adapter = stickerAdapter.adapter;
            int position = -1;
            for (int i = 0; i < adapter.items.size(); i++) {
                // A downloaded sticker is matched by the name of its media folder, which must
                // equal the GUID returned by the download activity.
                if (new File(adapter.items.get(i).mediaInfo.getFolder()).getName().equals(pendingDownloadGuid)) {
                    // adapter positions are one past the item index
                    position = i + 1;
                    break;
                }
            }
            // When no item matches, the GUID is left on the adapter itself.
            if (position == -1) {
                adapter.pendingGuid = pendingDownloadGuid;
            } else {
                adapter.selector.select(position);
            }
            pendingDownloadGuid = null;
        }
    }

    /**
     * Turns drags of one trim handle into seek events and edge changes on the selected sticker.
     */
    private final class TrimBoundaryListener implements TrimView.TrimChangeListener {
        private boolean left;

        TrimBoundaryListener(boolean left) {
            this.left = left;
        }

        /**
         * Each drag step seeks the preview, updates the label and moves the chosen edge; nothing
         * happens with no selection.
         */
        @Override
        public void onTrimming(long timeUs) {
            if (selectedClip != null) {
                active = true;
                callbacks.onSeekProgress(timeUs);
                positionText.setText(formatSeconds(timeUs));
                applyTrimEdge(timeUs, left);
                // keep the playhead on the dragged edge of the clip
                int edgeX = left ? 0 : selectedClip.getWidth();
                int[] location = new int[2];
                selectedClip.getLocationOnScreen(location);
                // Subtracting half the playhead's width centres it on the edge's screen x.
                playheadContainer.setX(edgeX + location[0] - playheadContainer.getWidth() / 2);
            }
        }

        @Override
        public void onTrimStart() {
            callbacks.onSeekStart();
        }

        /**
         * The final edge is applied once more, then the playhead returns to the screen centre and
         * the timeline scrolls so timeUs sits under it.
         */
        @Override
        public void onTrimEnd(long timeUs) {
            positionText.setText(formatSeconds(timeUs));
            callbacks.onSeekStop(timeUs);
            applyTrimEdge(timeUs, left);
            playheadContainer.setX((DeviceUtils.getScreenWidth() - playheadContainer.getWidth()) / 2);
            scrollView.seekTo(timeUs);
        }
    }

    /**
     * Forwards user scrolling to the host as seek start, progress and stop, and shows the time
     * hint while it moves.
     */
    private TimelineHorizontalScrollView.ScrollListener scrollListener = new TimelineHorizontalScrollView.ScrollListener() {
        private boolean blocked = false;

        @Override
        public void onScrollEnded() {
            blocked = true;
        }

        // Returns true while the flag is false, which holds from onScrollPaused until the next
        // onScrollEnded; it also returns true once callbacks is cleared.
        private boolean isBlocked() {
            return !blocked || callbacks == null;
        }

        @Override
        public void onScrollStarted() {
            if (!isBlocked()) {
                callbacks.onSeekStart();
            }
        }

        @Override
        public void onPositionChanged(long timeUs) {
            if (!isBlocked()) {
                callbacks.onSeekProgress(timeUs);
                positionText.setText(formatSeconds(timeUs));
                callbacks.getHint().show(formatSeconds(timeUs));
            }
        }

        @Override
        public void onPositionSettled(long timeUs) {
            if (!isBlocked()) {
                callbacks.onSeekStop(timeUs);
                positionText.setText(formatSeconds(timeUs));
                callbacks.getHint().hide();
            }
        }

        @Override
        public void onScrollPaused() {
            blocked = false;
        }
    };

    /**
     * Removes the switcher, resizer and touch listeners that onViewCreated set on host objects,
     * and hides the resizer.
     */
    @Override
    public final void onPanelShown() {
        callbacks.bindSwitcher(null);
        resizer.setResizeListener(null);
        resizer.setDegreeListener(null);
        resizer.setCornerButtonClickListener(null);
        callbacks.setPreviewTouchListener(null);
        callbacks.setTimelineTouchListener(null);
        resizer.setVisibility(View.GONE);
    }

    /**
     * Adds a title as a fixed-width text block on the content track; it gets the scalable broker
     * but no click listener.
     */
    private void addTextClipView(TimelineEntry range, String text) {
        final TrackClipView clip = (TrackClipView) LayoutInflater.from(getContext())
                .inflate(R.layout.material_text_frame, contentTrack, false);
        ((TextView) clip.findViewById(R.id.track_text)).setText(text);
        clip.setScalableBroker(scalableBroker);
        clip.setTag(R.id.timeline_unit, range);

        setClipWidth(clip, range.getDurationUs());
        contentTrack.addView(clip);
    }

    /**
     * Adds one thumbnail view per video clip in track 0, each sized to its clip's duration.
     */
    private void addThumbnailClips() {
        TimelineEntry range;
        VideoClip clip;
        for (int i = 0; i < callbacks.getMediaSource().getClipCount(0); i++) {
            range = callbacks.getMediaSource().getClipAt(0, i);
            final ClipThumbnailHostView host = new ClipThumbnailHostView(getContext());
            host.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            // A copy of the clip is given to the thumbnail host, so the view does not hold the
            // project's VideoClip.
            clip = ((VideoClip) range.clip).copy();
            if (clip.isEnabled()) {
                host.setBackgroundColor(clip.colorPattern.backgroundColor);
            } else {
                host.setVideoClip(clip);
            }

            final TrackClipView clipView = new TrackClipView(getContext());
            clipView.setScalableBroker(scalableBroker);
            clipView.addView(host);
            clipView.setTag(R.id.timeline_unit, range);
            setClipWidth(clipView, range.getDurationUs());

            contentTrack.addView(clipView);
        }
    }

    /**
     * Re-lays every sticker view, loading missing images, then widens both containers to the track
     * width plus half a screen and refreshes trim limits for the selection.
     */
    final void refreshTimeline() {
        for (int i = 0; i < stickerTrackView.getChildCount(); i++) {
            TrackClipView clipView = (TrackClipView) stickerTrackView.getChildAt(i);
            TimelineEntry entry = getClipRef(clipView);
            bindClipView(clipView, entry.getDurationUs(), true);
            setClipPosition(clipView, entry.beginUs);
        }
        int containerWidth = scrollView.getMaxTrackWidth()
                + DeviceUtils.getScreenWidth() / 2;
        stickerTrackView.setLayoutParams(new FrameLayout.LayoutParams(containerWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        timelineContainer.setLayoutParams(new LinearLayout.LayoutParams(containerWidth, ViewGroup.LayoutParams.MATCH_PARENT));

        if (selectedClip != null) {
            updateTrimBounds();
        }
    }

    /**
     * Size of the resizer's parent, in pixels; used to convert Transform fractions to pixels and
     * back.
     */
    private Point getResizerBounds() {
        View parent = (View) resizer.getParent();
        return new Point(parent.getWidth(), parent.getHeight());
    }

    /**
     * Drops the selection locally, then tells the host.
     */
    final void clearSelection() {
        selectClip(null);
        callbacks.onSelectionCleared();
    }

    /**
     * Selecting a view marks it, resets the TrimView and sets its limits; null hides the trim view
     * and resizer. For an image sticker the resizer shows its first frame and is placed from the
     * clip's first Transform.
     */
    private void selectClip(TrackClipView clipView) {
        if (selectedClip != null) {
            selectedClip.setSelected(false);
        }
        selectedClip = clipView;
        if (selectedClip != null) {
            callbacks.onClipSelected();
            selectedClip.setSelected(true);
            trimView.reset();
            updateTrimBounds();
        }
        deleteButton.setEnabled(selectedClip != null);
        trimView.setVisibility(selectedClip != null ? View.VISIBLE : View.GONE);
        // Only MediaClip entries get the resizer; particle stickers and a null selection hide it.
        if (getClipItem(selectedClip) instanceof MediaClip) {
            MediaSource source = getClipItem(clipView);
            String path = source.getPath();
            File file = new File(path);
            if (file.isFile() && file.exists()) {
                Point bounds = getResizerBounds();
                resizer.setContent(null);
                // The thumbnail is requested at half the preview's width and height and arrives
                // through bitmapCallback.
                ThumbnailCache.loadAsync(new ThumbnailCache.ThumbnailRequest(path,
                        true, 0, Collections.singletonList(0L), bitmapCallback, true).setSize(bounds.x / 2, bounds.y / 2));
            } else {
                resizer.setContent(null);
                App.showToast(App.getResString(R.string.media_not_found_at_videolist, new Object[]{path}));
            }
            Point bounds = getResizerBounds();
            if (source instanceof MediaClip) {
                Transform pip = ((MediaClip) source).getFirstPip();
                // Transform values are fractions of the preview. Example: a preview 800 by 600 px
                // with x 0.25 and width 0.5 places the box 200 px from the left and 400 px wide.
                float x = bounds.x * pip.x;
                float y = bounds.y * pip.y;
                float width = bounds.x * pip.width;
                float height = bounds.y * pip.height;
                Integer rotation = pip.rotation;
                float degree;
                // A null rotation means an unrotated sticker.
                if (rotation == null) {
                    degree = 0.0F;
                } else {
                    degree = rotation.intValue();
                }
                resizer.setVisibility(View.VISIBLE);
                resizer.animate().alpha(1.0F).start();
                ResizerView view = resizer;
                PointF offset = view.getCenterOffset(width, height);
                view.position.set(x + offset.x, y + offset.y);
                view.size.set(width, height);
                view.degree = degree;
                view.contentView.setRotation(degree);
                view.applyTransform();
            }
        } else {
            resizer.setVisibility(View.GONE);
        }
    }

    /**
     * Track 3 of the media source holds the stickers.
     */
    final int getStickerCount() {
        return callbacks.getMediaSource().getClipCount(3);
    }

    private TimelineEntry getStickerClip(int index) {
        return callbacks.getMediaSource().getClipAt(3, index);
    }

    private TimelineEntry getTitleClip(int index) {
        return callbacks.getMediaSource().getClipAt(1, index);
    }

    private int getTitleCount() {
        return callbacks.getMediaSource().getClipCount(1);
    }

    /**
     * Returns null for a null view; otherwise the TimelineEntry stored under R.id.timeline_unit.
     */
    static TimelineEntry getClipRef(View clipView) {
        return clipView != null ? (TimelineEntry) clipView.getTag(R.id.timeline_unit) : null;
    }

    /**
     * Casts the entry's clip to MediaSource, which gives access to its file path and type checks.
     */
    private static MediaSource getClipItem(View clipView) {
        TimelineEntry range = getClipRef(clipView);
        return range == null ? null : (MediaSource) range.clip;
    }

    /**
     * One view per track 3 entry, added in source order.
     */
    private void restoreStickerViews() {
        for (int i = 0; i < getStickerCount(); i++) {
            createTrackClipView(getStickerClip(i));
        }
    }

    /**
     * Inflates a sticker view, ties it to entry, sizes and places it, loads its image, adds it to
     * the track and makes it clickable.
     */
    private TrackClipView createTrackClipView(TimelineEntry entry) {
        TrackClipView clipView = (TrackClipView) LayoutInflater.from(getContext())
                .inflate(R.layout.material_item_view, stickerTrackView, false);
        clipView.setTag(R.id.timeline_unit, entry);
        bindClipView(clipView, entry.getDurationUs(), true);
        setClipPosition(clipView, entry.beginUs);
        stickerTrackView.addView(clipView);
        attachClickListener(clipView);
        return clipView;
    }

    /**
     * Sets the view's width from durationUs and re-attaches the click listener; with loadImage it
     * also shows the clip's image, or the lost marker when the file is missing.
     */
    private void bindClipView(TrackClipView clipView, long durationUs, boolean loadImage) {
        setClipWidth(clipView, durationUs);
        attachClickListener(clipView);
        clipView.setBackgroundResource(R.drawable.bg_material_item);
        if (loadImage) {
            ImageView imageView = (ImageView) clipView.findViewById(R.id.item_image);
            View lostView = clipView.findViewById(R.id.item_view_lost);
            String path = getClipItem(clipView).getPath();
            File file = new File(path);
            if (file.isFile() && file.exists()) {
                // An image is loaded only once per view; later refreshes skip views that already
                // have a drawable.
                if (imageView.getDrawable() == null) {
                    lostView.setVisibility(View.GONE);
                    ImageView thumbnailView = (ImageView) clipView.findViewById(R.id.item_image);
                    MediaSource source = getClipItem(clipView);
                    Glide.with(getContext()).load(source.getPath()).fitCenter().crossFade().into(thumbnailView);
                }
            } else {
                lostView.setVisibility(View.VISIBLE);
                imageView.setImageDrawable(null);
            }
        }
    }

    /**
     * Width in pixels is durationUs divided by the scaler's scale. Example: at 10000 per pixel, a
     * 2000000 us sticker is 200 px wide.
     */
    private void setClipWidth(TrackClipView clipView, long durationUs) {
        int width = (int) Math.round(1.0 / scaler.scale * durationUs);
        clipView.setLayoutParams(new RelativeLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Same conversion as setClipWidth, so a sticker's left edge lines up with its begin time.
     */
    final void setClipPosition(TrackClipView clipView, long beginUs) {
        clipView.setX(Math.round(1.0 / scaler.scale * beginUs));
    }

    private void attachClickListener(TrackClipView clipView) {
        clipView.setOnClickListener(clipClickListener);
    }

    /**
     * Returns the first sticker view, in child order, whose range includes timeUs at either end,
     * or null if none does.
     */
    private TrackClipView findClipAt(long timeUs) {
        TrackClipView clipView;
        for (int i = 0; i < stickerTrackView.getChildCount(); i++) {
            clipView = (TrackClipView) stickerTrackView.getChildAt(i);
            TimelineEntry entry = getClipRef(clipView);
            if (entry.beginUs <= timeUs && timeUs <= entry.endUs) {
                return clipView;
            }
        }
        clipView = null;
        return clipView;
    }

    /**
     * Limits trimming of the selected sticker to the gap between its neighbours. Example:
     * neighbours ending at 2 s and starting at 8 s give bounds 2 s to 8 s; with no neighbours they
     * are 0 and the project duration.
     */
    private void updateTrimBounds() {
        TrimView.TrimRange referrer = null;
        TimelineEntry entry = getClipRef(selectedClip);
        if (entry != null && entry.clip != null) {
            // the selected sticker may be trimmed up to its neighbouring stickers
            long lowerBound = 0L;
            long upperBound = getTotalDuration();
            for (int i = 0; i < stickerTrackView.getChildCount(); i++) {
                View child = stickerTrackView.getChildAt(i);
                if (child instanceof TrackClipView) {
                    TimelineEntry other = getClipRef(child);
                    // A sticker ending exactly at the selected begin still bounds it, so edges may
                    // touch but not overlap.
                    if (other.endUs <= entry.beginUs) {
                        lowerBound = Math.max(other.endUs, lowerBound);
                    }
                    if (entry.endUs <= other.beginUs) {
                        upperBound = Math.min(other.beginUs, upperBound);
                    }
                }
            }
            // With no selection or no clip the TrimView gets a null range.
            referrer = new TrimView.TrimRange(entry.beginUs, entry.endUs, lowerBound, upperBound, true);
        }
        trimView.setReferrer(referrer);
    }

    private long getPlayheadTime() {
        return callbacks.getCurrentPosition();
    }

    /**
     * The project length is the upper limit for placing and trimming stickers.
     */
    private long getTotalDuration() {
        return callbacks.getMediaSource().getDuration();
    }

    @Override
    public final ProgressListener getProgressListener() {
        return timelinePositionListener;
    }

    /**
     * The apply item hands the panel's changes to the host; any other item is left to others.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.editorMenuApply:
                callbacks.applyChanges();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    public final Class<? extends BaseEditorFragment.PanelHost> getListenerClass() {
        return PanelCallbacks.class;
    }

    @Override
    public final int getLayoutRes() {
        return R.layout.fragment_editor_sticker_panel;
    }

    @Override
    public final int getPanelTitleRes() {
        return R.string.panel_st_toolbar_title;
    }

    /**
     * The host is taken from the listener the base fragment set, cast to this panel's callbacks
     * interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        callbacks = (PanelCallbacks) listener;
    }

    /**
     * Clearing callbacks here is what the scroll listener's null check guards against.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A result code of 0 is Activity.RESULT_CANCELED, so only completed results are read.
        if (resultCode != 0) {
            switch (requestCode) {
                case 40001:
                    if (intent != null) {
                        pendingDownloadGuid = intent.getStringExtra("StickerDownloadActivity.Last_Download_GUID");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    // snaps the rotation to a multiple of 45 degrees when it is within 5 degrees of one
    private ResizerView.DegreeListener degreeListener = new ResizerView.DegreeListener() {

        @Override
        public float adjustDegree(float degree) {
            // Snaps within 5 degrees of a multiple of 45. Example: 93 gives quo 2, rem 3, so 90;
            // 358 gives quo 7, rem 43, so 360, stored as 0; 20 stays 20.
            int quo = (int) degree / 45;
            float rem = degree % 45;
            // With a negative degree the remainder is negative, so neither test matches and the
            // value is returned unchanged.
            boolean near0 = 0 <= rem && rem <= 5;
            boolean near90 = 40 <= rem && rem <= 45;
            boolean round = near0 || near90;
            if (round) {
                int more = near90 ? 1 : 0;
                float current = (quo + more) * 45;
                degree = current >= 360 ? current - 360 : current;
            }
            return degree;
        }
    };
    /**
     * The top-left corner button of the resizer deletes the selected sticker; other corners do
     * nothing here.
     */
    private ResizerView.CornerButtonClickListener cornerClickListener = new ResizerView.CornerButtonClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.rz_control_corner_left_top:
                    active = true;
                    removeSticker(selectedClip);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Stores the resizer's box in the selected image sticker's first Transform, as fractions of
     * the preview size.
     */
    private ResizerView.ResizeListener resizeListener = new ResizerView.ResizeListener() {
        @Override
        public void onResize(float x, float y, float width, float height, float degree) {
            if (selectedClip != null) {
                active = true;
                Point boundary = getResizerBounds();
                MediaSource backing = getClipItem(selectedClip);
                if (backing instanceof MediaClip) {
                    Transform pip = ((MediaClip) backing).getFirstPip();
                    // Divides pixels by the preview size, the inverse of selectClip. Example: x
                    // 200 px in an 800 px wide preview stores 0.25.
                    pip.setPosition(x / boundary.x, y / boundary.y);
                    pip.setSize(width / boundary.x, height / boundary.y);
                    // The casting to int drops any fraction of a degree.
                    pip.rotation = (int) degree;
                }
            }
        }
    };

    /**
     * Gives the scalable views the time range of sticker and title views so they can be sized
     * against the current zoom.
     */
    private final TimelineScalableView.ScalableBroker scalableBroker = new TimelineScalableView.ScalableBroker() {
        @Override
        public long[] getScaledBounds(View view) {
            // Views that are not TrackClipView get null bounds.
            long[] bounds = null;

            if (view instanceof TrackClipView) {
                TimelineEntry clipRef = getClipRef(view);
                bounds = new long[]{clipRef.beginUs, clipRef.endUs};
            }

            return bounds;
        }

        // For a TrackClipView the right edge is its end time divided by the scale, matching
        // setClipWidth and setClipPosition; other views use their laid-out right.
        @Override
        public long computeScaledRight(View view) {
            return view instanceof TrackClipView ?
                   Math.round(getClipRef(view).endUs * (1.0 / scaler.scale)) : view.getRight();
        }
    };

    /**
     * Host services the panel needs beyond the base PanelHost.
     */
    public interface PanelCallbacks extends BaseEditorFragment.PanelHost {
        /**
         * Called at the start of onViewCreated, before the panel reads clips from the media
         * source.
         */
        void prepareTimeline();

        /**
         * Returns the resizer that sits over the preview.
         */
        ResizerView getResizerView();

        /**
         * Called after a sticker is inserted and when an image sticker is selected.
         */
        void markStickerChanged();

        /**
         * Receives an entry built from a library item for preview; it is not part of the project's
         * tracks.
         */
        void previewSticker(TimelineEntry entry);

        /**
         * The preview's touches go to this listener first (null: none).
         */
        void setPreviewTouchListener(View.OnTouchListener listener);

        /**
         * The touches of the editor's timeline go to this listener first (null: none).
         */
        void setTimelineTouchListener(View.OnTouchListener listener);

        /**
         * Called each time the selection is cleared.
         */
        void onSelectionCleared();

        /**
         * Called each time a sticker becomes selected.
         */
        void onClipSelected();

        /**
         * Keeps the panel's changes to the project and returns to the main panel.
         */
        void applyChanges();
    }
}
