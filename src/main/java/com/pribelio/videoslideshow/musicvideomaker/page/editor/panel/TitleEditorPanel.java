/*
 * Runs the title panel of the video editor: a scrollable timeline with the main video track and a
 * title track above it, a library of title effects to add, and trim handles for the selected
 * title. Each title is a TimelineEntry on project track 1, held in overlayUnits in the same order
 * and shown as a TrackClipView in titleTrackLayout, tagged with its entry under
 * R.id.timeline_unit. Microsecond times become pixels by dividing by scaler.scale. Selecting a
 * view, by tapping the track or tapping the title on the preview, seeks playback, opens an edit
 * session tracked by busyState and shows the trim indicator. Every deselect path unselects the
 * view, calls host.onDismiss and clearPending, rebinds its title and hides the indicator. An intro
 * moves the main track and the other titles right by its duration.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import android.content.res.Resources;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.a.AssetEffect;
import com.pribelio.videoslideshow.musicvideomaker.libraries.a.BaseEffect;
import com.pribelio.videoslideshow.musicvideomaker.page.samples.LibraryAdapter;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.BaseEditorFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.EditHistory;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.HelpScreen;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.ProgressListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.SimpleProgressListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.TitleClipEditor;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.SwitcherController;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Clip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.util.Analytics;
import com.pribelio.videoslideshow.musicvideomaker.util.AnalyticsEvent;
import com.pribelio.videoslideshow.musicvideomaker.util.AnalyticsParam;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.FontInfo;
import com.pribelio.videoslideshow.musicvideomaker.util.FontManager;
import com.pribelio.videoslideshow.musicvideomaker.widget.AdSizeCalculator;
import com.pribelio.videoslideshow.musicvideomaker.widget.ClipThumbnailHostView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TimelineContentTrackView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TimelineHorizontalScrollView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TimelineScalableView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TrackClipView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TrimView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class TitleEditorPanel extends BaseEditorFragment {
    private static final String TAG = TitleEditorPanel.class.getSimpleName();

    /**
     * Set in onViewCreated by casting the listener the base fragment resolved from
     * getListenerClass; null before that.
     */
    public TitleEditorHost host;

    /**
     * Callbacks this panel needs from its container on top of PanelHost; getListenerClass returns
     * this type so the base fragment can check that the container implements it.
     */
    public interface TitleEditorHost extends BaseEditorFragment.PanelHost {
        void prepareTimeline();

        void beginEdit();

        long computeInsertTime(final TimelineEntry unit, List<TimelineEntry> effectUnits);

        long getTotalDuration();

        void setGestureListener(final GestureDetector detector);

        void onSelected(BaseEffect effect);

        /** The editor's undo record; a removed title is recorded as type 1. */
        EditHistory getEditHistory();

        /** The title track changed: the host reloads the preview. */
        void notifyChanged();
    }

    /**
     * Built in onViewCreated and handed to the host, which feeds it touches on the preview;
     * onPanelShown hands the host null instead.
     */
    private GestureDetector gestureDetector;

    /**
     * Entries read from track 0 in buildTrackClips, in track order; shiftUnits moves their times
     * when an intro is inserted.
     */
    public List<TimelineEntry> mainTrackUnits = new ArrayList<>();
    TitleClipEditor clipHelper;
    public RelativeLayout titleTrackLayout;
    private View playheadContainer;
    /**
     * The track view currently selected, or null; every deselect path resets it to null after
     * hiding the trim indicator.
     */
    public View selectedView = null;

    private FrameLayout timelineContainer;

    private TimelineContentTrackView contentTrackView;

    public TrimView trimIndicator;
    private ViewSwitcher playPauseSwitcher;

    private SwitcherController playPauseController;

    private TextView currentTimeText;
    private TextView totalTimeText;

    private View preEmptyView;

    private TimelineHorizontalScrollView scrollView;
    /**
     * Parallel to project track 1: additions go into both lists at the same index, so an index
     * here matches the project's clip index.
     */
    public List<TimelineEntry> overlayUnits = new ArrayList<>();
    /**
     * The intro entry, set whenever an intro is found; its duration is the offset between title
     * time and main track time.
     */
    public TimelineEntry introUnit;
    private AdSizeCalculator scaler;

    /**
     * -1 when no edit session is open, EDITING while one is; the object also serves as the lock
     * for checking and changing that state.
     */
    final AtomicInteger busyState = new AtomicInteger(-1);
    /** Value of busyState while a title is being edited */
    private static final int EDITING = 1;

    private View swipePane;
    /** Whether the title track has an intro */
    public boolean hasIntro = false;
    /** Whether the title track has an outro */
    public boolean hasOutro = false;

    /**
     * Like hasIntro and hasOutro, set true once credits are found or added and never reset in this
     * class; the library listener uses these flags to refuse a second one.
     */
    public boolean hasCredits = false;

    /**
     * While true, the scroll view and trim handles drive seeking and playback updates stop moving
     * the timeline, so the two do not fight over the position.
     */
    private boolean scrubbing = false;

    static {
        // Runs the font manager's initialisation on a background thread
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                FontManager.FontCache.load();
                return null;
            }
        }.executeOnExecutor(Executors.newSingleThreadExecutor(), new Void[0]);
    }

    @Override
    protected final int getLayoutRes() {
        return R.layout.fragment_editor_title_panel;
    }

    @Override
    protected final int getPanelTitleRes() {
        return R.string.panel_ti_toolbar_title;
    }

    @Override
    protected final Class<? extends BaseEditorFragment.PanelHost> getListenerClass() {
        return TitleEditorHost.class;
    }

    @Override
    protected final ProgressListener getProgressListener() {
        return playbackListener;
    }

    /**
     * Keeps the timeline scrolled to the playback position and the time label current, unless the
     * user is scrubbing.
     */
    private SimpleProgressListener playbackListener = new SimpleProgressListener() {
        public void onPlaybackStart(long position, long duration) {
        }

        @Override
        public void onPlaybackUpdate(long position, long duration) {
            if (!scrubbing) {
                scrollView.seekTo(position);
                currentTimeText.setText(formatSeconds(position));
            }
        }
    };

    /**
     * Drags the start of the selected title: the entry's beginUs follows the handle, and the
     * view's width and X are recomputed from it.
     */
    private final TrimView.TrimChangeListener leftTrimListener = new TrimView.TrimChangeListener() {
        @Override
        public void onTrimming(final long time) {
            // active is inherited state; onOptionsItemSelected sends the apply analytics only when
            // it is true.
            active = true;
            scrubbing = true;
            host.onScrub(time);

            if (selectedView != null) {
                TimelineEntry unit = (TimelineEntry) selectedView.getTag(R.id.timeline_unit);
                unit.beginUs = time;
                styleClipView((TrackClipView) selectedView, unit.getDurationUs());
                // Moves the view so its left edge sits at beginUs in pixels, for example 2,000,000
                // µs at a scale of 10,000 µs per pixel gives x = 200.
                selectedView.setX((long)(1.0 / scaler.scale * unit.beginUs));
                updateTrimIndicator();
            }

            currentTimeText.setText(formatSeconds(time));
            // While dragging, the playhead follows the view's left edge on screen instead of the
            // screen centre.
            int[] loc = new int[2];
            selectedView.getLocationOnScreen(loc);
            playheadContainer.setX(loc[0] - playheadContainer.getWidth() / 2);
        }

        @Override
        public void onTrimStart() {
            host.onScrubStart();
        }

        @Override
        public void onTrimEnd(final long time) {
            scrubbing = false;
            host.onSeekStop(time);

            if (selectedView != null) {
                TimelineEntry unit = (TimelineEntry) selectedView.getTag(R.id.timeline_unit);
                unit.beginUs = time;
                styleClipView((TrackClipView) selectedView, unit.getDurationUs());
                selectedView.setX((long)(1.0 / scaler.scale * unit.beginUs));
                updateTrimIndicator();
            }

            currentTimeText.setText(formatSeconds(time));
            // Puts the playhead back at the screen centre and scrolls the timeline so the trimmed
            // time sits under it.
            playheadContainer.setX(DeviceUtils.getScreenWidth() / 2 - playheadContainer.getWidth() / 2);
            scrollView.seekTo(time);
        }
    };

    /**
     * Drags the end of the selected title: only endUs changes, so the view keeps its X and only
     * its width is recomputed.
     */
    private final TrimView.TrimChangeListener rightTrimListener = new TrimView.TrimChangeListener() {
        @Override
        public void onTrimming(final long time) {
            active = true;
            scrubbing = true;
            host.onScrub(time);
            if (selectedView != null) {
                TimelineEntry unit = (TimelineEntry) selectedView.getTag(R.id.timeline_unit);
                unit.endUs = time;
                styleClipView((TrackClipView) selectedView, unit.getDurationUs());
                updateTrimIndicator();
            }

            currentTimeText.setText(formatSeconds(time));
            int[] loc = new int[2];
            selectedView.getLocationOnScreen(loc);
            // The playhead follows the view's right edge while dragging: its screen left plus its
            // width, centred on the playhead's own width.
            playheadContainer.setX(loc[0] + selectedView.getWidth() - playheadContainer.getWidth()/2);
        }

        @Override
        public void onTrimStart() {
            host.onScrubStart();
        }

        @Override
        public void onTrimEnd(final long time) {
            scrubbing = false;
            host.onSeekStop(time);

            if (selectedView != null) {
                TimelineEntry unit = (TimelineEntry) selectedView.getTag(R.id.timeline_unit);
                unit.endUs = time;
                styleClipView((TrackClipView) selectedView, unit.getDurationUs());
                updateTrimIndicator();
            }

            currentTimeText.setText(formatSeconds(time));
            playheadContainer.setX(DeviceUtils.getScreenWidth()/2 - playheadContainer.getWidth()/2);
            scrollView.seekTo(time);
        }
    };

    /**
     * Handles taps in the title library: list position 0 adds an intro, 2 an outro, 3 credits, and
     * any other position a regular title at the playhead.
     */
    private LibraryAdapter.LibraryItemListener libraryListener = new LibraryAdapter.LibraryItemListener() {
        @Override
        public void onItemClick(final AssetEffect effect, final int position) {
            // Only one intro, outro or credits is allowed; a second one shows a toast naming the
            // kind and adds nothing.
            if ( (position == 0 && hasIntro) || (position == 2 && hasOutro)
                || (position == 3 && hasCredits) ) {
                String effText = "";

                switch (position) {
                    case 0:
                        effText = getString(R.string.panel_ti_title_effect_intro);
                        break;
                    case 2:
                        effText = getString(R.string.panel_ti_title_effect_outro);
                        break;
                    case 3:
                        effText = getString(R.string.panel_ti_title_effect_credits);
                        break;
                }
                App.showToast(String.format(getString(R.string.panel_ti_title_effect_duplicated), effText));
                return;
            }

            // Closes any current selection and edit session first, the same steps as the other
            // deselect paths, so the new title starts from a clean state.
            active = true;
            if (selectedView != null) {
                selectedView.setSelected(false);
                host.onDismiss();
                clearPending(null);
                bindTitle(selectedView);
            }
            trimIndicator.setVisibility(View.GONE);
            trimIndicator.reset();
            selectedView = null;

            TimelineEntry unitToAdd = null;

            ProjectEditor project = host.getMediaSource();

            // The new clip gets its own copies of the effect, so changing the title never changes
            // the library item; it starts with the default font and runs from 0 to the effect's
            // duration.
            TextClip clip = new TextClip(effect.getEffect().copy());
            clip.originalDurationUs = -1;
            FontInfo fontInfo = FontManager.defaultFont();
            clip.setFontName(fontInfo.displayName);
            clip.setFontPath(fontInfo.fontPath);
            clip.setTypeface(fontInfo.typeface);
            clip.glfx = effect.getEffect().copy();
            clip.inTimeUs = 0;
            clip.outTimeUs = effect.duration;

            // On wide-aspect projects the font is enlarged 1.5 times, or 1.2 times for credits;
            // for example a normFontSize of 0.1 becomes 0.15.
            float fontScaleFactor = 1.5f;
            switch (position) {
                case 0:
                    clip.setIntro();
                    break;
                case 2:
                    clip.setOutro();
                    break;
                case 3:
                    clip.setCredits();
                    fontScaleFactor = 1.2f;
                    break;
            }

            if (project.isWideAspect()) {
                clip.setNormFontSize(fontScaleFactor * clip.normFontSize);
            }

            long newUnitDuration = clip.getDuration();
            // Start of the next regular title after the playhead, bounded by the end of the main track
            long startPostPosition = project.getClipAt(0, project.getClipCount(0) - 1).endUs;

            boolean isAbleToAddClip = true;
            // These locals shadow the fields of the same names and describe only what the loop
            // finds in overlayUnits; the fields are set through TitleEditorPanel.this further
            // down.
            boolean hasIntro = false, hasOutro = false, hasCredits = false;
            int insertPosition = 0;

            // One pass over the titles: rejects a regular title when the playhead is inside an
            // existing title, works out the insert index and finds the nearest later regular title
            // start.
            for (int i = 0; i < overlayUnits.size(); i++) {
                TextClip overlayClip = (TextClip) overlayUnits.get(i).clip;

                if (host.getCurrentPosition() >= overlayUnits.get(i).beginUs
                        && host.getCurrentPosition() <= overlayUnits.get(i).endUs
                        && clip.isRegular()) {
                    isAbleToAddClip = false;
                    break;
                }

                // insertPosition counts the intro plus every regular title that ends at or before
                // the playhead, which gives the index where a regular title belongs in track
                // order.
                if (overlayClip.isIntro) {
                    insertPosition++;
                    hasIntro = true;
                } else if (overlayClip.isOutro) {
                    hasOutro = true;
                } else if (overlayClip.isCredits) {
                    hasCredits = true;
                } else {

                    if (host.getCurrentPosition() >= overlayUnits.get(i).endUs) {
                        insertPosition++;
                    }

                    if (host.getCurrentPosition() < overlayUnits.get(i).beginUs) {
                        startPostPosition = Math.min(startPostPosition, overlayUnits.get(i).beginUs);
                    }
                }
            }

            // Intro and credits go at the ends of track 1, and the outro goes before credits if
            // there are any; unitToAdd is set to an existing entry only when one of that kind is
            // already present, so its clip is swapped in place.
            if (position == 0) {
                unitToAdd = project.getClipAt(1, 0);
                if (!hasIntro) {
                    insertPosition = 0;
                    unitToAdd = null;
                }
            } else if (position == 3) {
                unitToAdd = project.getClipAt(1, project.getClipCount(1) - 1);
                if (!hasCredits) {
                    insertPosition = project.getClipCount(1);
                    unitToAdd = null;
                }
            } else if (position == 2) {
                // With both outro and credits the outro is second to last; with only credits the
                // new outro goes just before them; with neither it is appended.
                if (hasOutro && hasCredits) {
                    unitToAdd = project.getClipAt(1, project.getClipCount(1) - 2);
                } else if (hasOutro) {
                    unitToAdd = project.getClipAt(1, project.getClipCount(1) - 1);
                } else if (hasCredits) {
                    insertPosition = project.getClipCount(1) - 1;
                } else {
                    insertPosition = project.getClipCount(1);
                }
            } else if (startPostPosition - host.getCurrentPosition() <= newUnitDuration) {

                newUnitDuration = startPostPosition - host.getCurrentPosition();
            }

            // Titles shorter than 500,000 µs (half a second) are refused, which also covers a
            // playhead with almost no room before the next title.
            if (newUnitDuration < 500000)
                isAbleToAddClip = false;

            if (isAbleToAddClip) {
                boolean newUnitAdded = false;

                // newUnitAdded is true when an existing entry is being reused; only a new entry
                // gets times and is inserted into both lists.
                if (unitToAdd == null) {
                    unitToAdd = new TimelineEntry();
                    newUnitAdded = false;
                } else {
                    newUnitAdded = true;
                }

                unitToAdd.clip = clip;
                if (!newUnitAdded) {
                    switch (position) {
                        case 0:
                            unitToAdd.beginUs = 0;
                            unitToAdd.endUs = newUnitDuration;
                            break;
                        // An outro before credits starts where the credits currently start;
                        // without credits it falls through to case 3 and starts at the end of the
                        // project.
                        case 2:
                            if (hasCredits) {
                                unitToAdd.beginUs = (project.getDuration() -
                                    project.getClipAt(1, project.getClipCount(1) - 1).clip.getDuration());
                                unitToAdd.endUs = newUnitDuration + (project.getDuration() -
                                        project.getClipAt(1, project.getClipCount(1) - 1).clip.getDuration());
                                break;
                            }
                        case 3:
                            unitToAdd.beginUs = project.getDuration();
                            unitToAdd.endUs = newUnitDuration + project.getDuration();
                            break;

                        default:
                            unitToAdd.beginUs = host.getCurrentPosition();
                            unitToAdd.endUs = newUnitDuration + host.getCurrentPosition();
                            break;
                    }

                    // The same index is used in overlayUnits and in project track 1 so the two
                    // stay in step.
                    overlayUnits.add(insertPosition, unitToAdd);
                    project.insertClip(1, insertPosition, unitToAdd);

                    // After an outro is inserted before credits, the credits entry is now at
                    // insertPosition + 1 and keeps its duration, restarting where the outro ends.
                    if (position == 2 && hasCredits) {
                        TimelineEntry credits = project.getClipAt(1, (insertPosition + 1));
                        credits.endUs = unitToAdd.endUs + credits.getDurationUs();
                        credits.beginUs = unitToAdd.endUs;
                    }

                    // A new intro at index 0 moves every other title and every main track clip
                    // right by its length; shiftUnits skips index 0, which is the intro itself.
                    if (insertPosition == 0 && position == 0) {
                        shiftUnits(unitToAdd.getDurationUs());
                        introUnit = unitToAdd;

                    }
                }

                host.onDismiss();
            } else {
                unitToAdd = null;
            }

            // Marks the kind as present so the duplicate check at the top of this method refuses
            // the next one.
            switch (position) {
                case 0:
                    TitleEditorPanel.this.hasIntro = true;
                    break;
                case 2:
                    TitleEditorPanel.this.hasOutro = true;
                    break;
                case 3:
                    TitleEditorPanel.this.hasCredits = true;
                    break;
            }

            // A null unitToAdd means nothing was added; only library position 1 shows a toast
            // about the unavailable position.
            if (unitToAdd == null) {
                if (position == 1) {
                    App.showToast(String.format(getString(R.string.panel_ti_title_effect_unavailable_position),
                            getString(R.string.defaultString)));
                }
            } else {
                refreshScale();
                // The new view is clicked right away so it becomes the selection and opens its
                // edit session, then the track widths are recomputed.
                createClipView(unitToAdd).callOnClick();
                layoutTracks();
            }
        }

        @Override
        public void onItemPreview(final AssetEffect effect) {
            // Clicks the switcher's second view, as selecting a title does, before the host
            // previews the effect.
            playPauseController.getSecondView().callOnClick();
            host.onSelected(effect);
        }
    };

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // listener is resolved by the base fragment; prepareTimeline is called before any track
        // data is read from the media source.
        this.host = (TitleEditorHost) this.listener;
        this.host.prepareTimeline();

        this.clipHelper = new TitleClipEditor(this);

        // The detector maps touches on the preview to titles through TitleGestureListener.onDown.
        gestureDetector = new GestureDetector(getContext(), new TitleGestureListener());
        host.setGestureListener(gestureDetector);

        currentTimeText = (TextView) view.findViewById(R.id.titlePanelCurrentTime);
        totalTimeText = (TextView) view.findViewById(R.id.titlePanelTotalTime);
        titleTrackLayout = (RelativeLayout) view.findViewById(R.id.titleTrackView);
        totalTimeText.setText(formatSeconds(host.getTotalDuration()));

        playPauseSwitcher = (ViewSwitcher) view.findViewById(R.id.titlePlayPauseSwitcher);
        preEmptyView = view.findViewById(R.id.track_pre_empty_view);
        scrollView = (TimelineHorizontalScrollView) view.findViewById(R.id.contentTrackScrollView);
        timelineContainer = (FrameLayout) view.findViewById(R.id.timelineContainerView);
        playheadContainer = view.findViewById(R.id.timeline_playhead_container);

        // Clear selection on any touch of the timeline
        scrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (selectedView != null) {
                    selectedView.setSelected(false);
                    host.onDismiss();
                    clearPending(null);
                    bindTitle(selectedView);
                }
                trimIndicator.setVisibility(View.GONE);
                trimIndicator.reset();
                selectedView = null;

                // Returning false lets the scroll view still scroll after the selection has been
                // cleared.
                return false;
            }
        });

        // Scroll positions are turned into host scrub and seek calls, with a hint showing the
        // time, only while scrubbing is true; pause and end of a scroll flip that flag.
        scrollView.addScrollListener(new TimelineHorizontalScrollView.ScrollListener() {
            @Override
            public void onScrollStarted() {
                if (scrubbing)
                    host.onScrubStart();
            }

            @Override
            public void onPositionChanged(final long time) {
                if (scrubbing) {
                    host.onScrub(time);
                    currentTimeText.setText(formatSeconds(time));
                    host.getHint().show(formatSeconds(time));
                }
            }

            @Override
            public void onPositionSettled(final long time) {
                if (scrubbing) {
                    host.onSeekStop(time);
                    currentTimeText.setText(formatSeconds(time));
                    host.getHint().hide();
                }
            }

            @Override
            public void onScrollPaused() {
                scrubbing = false;
            }

            @Override
            public void onScrollEnded() {
                scrubbing = true;
            }
        });

        // While pinch-scaling, each title view is resized and moved to the new scale; the first
        // child being an intro moves the main track right by the intro's width in pixels.
        scrollView.setScaleListener(new TimelineHorizontalScrollView.ScaleListener() {
            @Override
            public void onScaleChanged() {

                for (int i = 0; i < titleTrackLayout.getChildCount(); i++) {
                    TrackClipView clipView = (TrackClipView) titleTrackLayout.getChildAt(i);
                    TimelineEntry unit = (TimelineEntry) clipView.getTag(R.id.timeline_unit);
                    TextClip clip = (TextClip) unit.clip;

                    if (i == 0) {
                        if (clip.isIntro) {
                            int width = (int) Math.round(1.0 / scaler.scale * unit.getDurationUs());
                            contentTrackView.setX(width);
                        } else
                            contentTrackView.setX(0);
                    }

                    styleClipView(clipView, unit.getDurationUs());
                    clipView.setX((long)(1.0 / scaler.scale * unit.beginUs));
                }
            }

            @Override
            public void onScaleFinished() {
                layoutTracks();
            }
        });

        // The scaler must be set before buildTrackClips and loadOverlayUnits, because view widths
        // and positions are divided by scaler.scale.
        scaler = scrollView.getScaler();

        playPauseController = new TitlePlayPauseController(this, playPauseSwitcher,
                host.getSwitcherCallbacks());

        buildTrackClips(view);

        RecyclerView libView = (RecyclerView) view.findViewById(R.id.titleLibraryRecyclerView);
        ProjectEditor project = host.getMediaSource();
        boolean isWide = project.isWideAspect();
        LibraryAdapter libAdapter = new LibraryAdapter(libraryListener, isWide);
        libView.setAdapter(libAdapter);
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        libView.setLayoutManager(manager);
        Resources res = getContext().getResources();
        // Offset that centres a library item of width t125dp on screen, for example (1080 − 250) /
        // 2 = 415 pixels.
        int dim = (int)((float)DeviceUtils.getScreenWidth() - res.getDimension(R.dimen.t125dp)) / 2;
        manager.scrollToPositionWithOffset(libAdapter.selectedPosition, dim);

        // Both trim handles get their listeners and the same scaler as the track, so handle
        // positions and times convert the same way.
        trimIndicator = (TrimView) view.findViewById(R.id.btn_trim_indicator);
        if (trimIndicator != null) {
            trimIndicator.setContentDescription("[AID]EditTitle_Track");

            trimIndicator.setLeftOnValueChangeListener(leftTrimListener);
            trimIndicator.setRightOnValueChangeListener(rightTrimListener);

            trimIndicator.setTrimBoundaryViewBackground(ResourcesCompat.getDrawable(getResources(),
                    R.drawable.border_trim_title, null));

            trimIndicator.setScaler(scaler);
        }

        // Title views are created after the main track is built, and layoutTracks then sizes both
        // tracks and places the main track after any intro.
        loadOverlayUnits();

        // A spacer half a screen wide before the tracks lets time 0 scroll under the playhead,
        // which sits at the screen centre.
        final int screenWidth = (int)(DeviceUtils.getScreenWidth()/2);
        preEmptyView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layoutTracks();
        host.bindSwitcher(playPauseController);
        // Fills in the current time once before any playback update arrives.
        playbackListener.onPlaybackUpdate(host.getCurrentPosition(), host.getTotalDuration());

        // Posted to run on a later pass of the UI loop, after the new track widths have been
        // applied, so the seek has a full scroll range.
        scrollView.post(new Runnable() {
            @Override
            public void run() {
                scrollView.seekTo(host.getCurrentPosition());
            }
        });
        host.setHelpScreen(HelpScreen.TITLE);
    }

    @Override
    protected final void onPanelShown() {
        clearPending(null);
        host.bindSwitcher(null);
        host.setGestureListener(null);
    }

    /**
     * Builds one TrackClipView for each main track clip, sized by duration and tagged with its
     * entry; the scalable broker reports their bounds in main track time.
     */
    private void buildTrackClips(View root) {
        contentTrackView = (TimelineContentTrackView) root.findViewById(R.id.timelineContentTrackView);

        for (int i = 0; i < host.getMediaSource().getClipCount(0); i++) {
            TimelineEntry entry = host.getMediaSource().getClipAt(0, i);
            mainTrackUnits.add(entry);
            TrackClipView clipView = new TrackClipView(getActivity().getApplicationContext());
            clipView.setScalableBroker(scalableBroker);
            ClipThumbnailHostView thumbnail = new ClipThumbnailHostView(getActivity().getApplicationContext());
            thumbnail.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));

            // Enabled clips show their pattern's background colour; the others get a thumbnail of
            // a copy of the clip.
            VideoClip videoClip = (VideoClip) entry.clip;
            if (videoClip.isEnabled()) {
                thumbnail.setBackgroundColor(videoClip.colorPattern.backgroundColor);
            } else {
                thumbnail.setVideoClip(((VideoClip) entry.clip).copy());
            }

            clipView.addView(thumbnail);
            clipView.setTag(R.id.timeline_unit, entry);
            setViewWidth(clipView, entry.getDurationUs());

            contentTrackView.addView(clipView);
        }

        // The swipe pane is hidden and takes no touches in this panel.
        swipePane = root.findViewById(R.id.titlePanelSwipePane);
        swipePane.setVisibility(View.GONE);
        swipePane.setOnTouchListener(null);
    }

    /**
     * Reads track 1 into overlayUnits, creates a view for each title and sets the intro, outro and
     * credits flags and introUnit from the clips found.
     */
    private void loadOverlayUnits() {
        List<TimelineEntry> units = new ArrayList<>();
        for (int i = 0; i < host.getMediaSource().getClipCount(1); i++) {
            units.add(host.getMediaSource().getClipAt(1, i));
        }
        overlayUnits.addAll(units);
        for (TimelineEntry unit : overlayUnits) {
            createClipView(unit);
            TextClip clip = (TextClip) unit.clip;
            if (clip.isIntro) {
                hasIntro = true;
                introUnit = unit;
            } else if (clip.isOutro) {
                hasOutro = true;
            } else if (clip.isCredits) {
                hasCredits = true;
            }
        }
    }

    /**
     * Takes the scroll view's current scaler, gives it to the trim indicator, seeks the host to
     * the current position and refreshes the total time, since the project duration may have
     * changed.
     */
    public final void refreshScale() {
        scaler = scrollView.getScaler();
        trimIndicator.setScaler(scaler);
        host.onSeekTo(host.getCurrentPosition());
        totalTimeText.setText(formatSeconds(host.getTotalDuration()));
    }

    /**
     * Inflates a title view, tags it with its entry, sizes it and places it at beginUs in pixels
     * before adding it to the title track.
     */
    private TrackClipView createClipView(TimelineEntry unit) {
        TrackClipView clipView = (TrackClipView) App.getLayoutInflater().inflate(R.layout.material_item_view, titleTrackLayout,false);

        clipView.setTag(R.id.timeline_unit, unit);
        styleClipView(clipView, unit.getDurationUs());

        clipView.setX((long) (1.0 / scaler.scale * unit.beginUs));
        titleTrackLayout.addView(clipView);

        bindClickListener(clipView);
        return clipView;
    }

    private void bindClickListener(TrackClipView view) {
        view.setOnClickListener(clipClickListener);
    }

    /**
     * Tapping a title view selects it, moves playback into it, opens an edit session and shows the
     * trim handles for regular titles; tapping the selected view again deselects it.
     */
    private final View.OnClickListener clipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Handled when the view is a different one, or the same one but not selected; only a
            // second tap on the selected view falls to the deselect branch.
            boolean handleClip = selectedView == v && !v.isSelected() || v != selectedView;
            if (handleClip) {
                if (selectedView != null && selectedView != v) {
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                        host.onDismiss();
                        clearPending(null);
                        bindTitle(selectedView);
                    }
                    trimIndicator.setVisibility(View.GONE);
                    trimIndicator.reset();
                    selectedView = null;
                }

                selectedView = v;
                v.setSelected(true);

                TimelineEntry unit = (TimelineEntry) v.getTag(R.id.timeline_unit);
                if (unit != null) {
                    TextClip clip = (TextClip) unit.clip;
                    if (clip != null) {

                        boolean update = false;
                        long position = host.getCurrentPosition();
                        // If the playhead is inside the title it stays there, except for an intro,
                        // which seeks to its start; outside the title a regular title seeks to its
                        // end when the playhead is past its start, any other to its start.
                        if (position <= unit.endUs && position >= unit.beginUs) {

                            if (clip.isIntro) {
                                update = true;
                                position = unit.beginUs;
                            }
                        } else {

                            update = true;
                            if (position - unit.beginUs > 0 && clip.isRegular()) {
                                position = unit.endUs;
                            } else {
                                position = unit.beginUs;
                            }
                        }

                        if (update) {
                            scrollView.seekTo(position);
                            host.onSeekTo(position);
                            currentTimeText.setText(formatSeconds(position));
                        }

                        // Under the lock, the host is told to begin an edit only on the first
                        // selection of a session; every selection still runs a preview task for
                        // the clip.
                        if (clip instanceof TextClip) {
                            synchronized (busyState) {
                                if (busyState.get() != EDITING) {
                                    busyState.set(EDITING);
                                    host.beginEdit();
                                }
                                App.runTask(clipHelper.new ClipPreviewTask(selectedView, clip));
                            }
                        }

                        // Only regular titles get trim handles; intro, outro and credits keep
                        // their times.
                        if (clip.isRegular())
                            updateTrimIndicator();

                        playPauseController.getSecondView().callOnClick();
                    }
                }
            } else {
                // Second tap on the selected view: the same deselect steps as elsewhere.
                v.setSelected(false);
                if (selectedView != null && selectedView == v) {
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                        host.onDismiss();
                        clearPending(null);
                        bindTitle(selectedView);
                    }
                    trimIndicator.setVisibility(View.GONE);
                    trimIndicator.reset();
                    selectedView = null;
                }
            }
        }
    };

    /**
     * Ends an open edit session: when busyState is not -1 it runs a ClipPreviewCallbackTask built
     * with the callback and resets the state to -1; with no session open it does nothing.
     */
    public final void clearPending(final Runnable callback) {
        synchronized (busyState) {
            if (busyState.get() != -1) {
                TitleClipEditor.ClipPreviewCallbackTask callbackTask = clipHelper.new ClipPreviewCallbackTask(callback);
                App.runTask(callbackTask);
                busyState.set(-1);
            }
        }
    }

    /**
     * Sizes the tracks from the scroll view's main track width plus the pixel widths of intro,
     * outro and credits and half a screen; for example 3000 + 200 + 150 + 540 gives 3890 pixels.
     */
    public final void layoutTracks() {
        int maxWidth = scrollView.getMaxTrackWidth();

        for (int i = 0; i < titleTrackLayout.getChildCount(); i++) {
            TrackClipView clipView = (TrackClipView) titleTrackLayout.getChildAt(i);
            TimelineEntry unit = (TimelineEntry) clipView.getTag(R.id.timeline_unit);
            TextClip clip = (TextClip) unit.clip;

            // An intro also moves the main track right by its width, so main track time 0 lines up
            // with the intro's end.
            if (clip.isIntro) {
                hasIntro = true;
                introUnit = unit;
                int width = (int) Math.round(1.0 / scaler.scale * unit.getDurationUs());
                contentTrackView.setX(width);
                maxWidth += width;
            } else if (clip.isOutro){
                hasOutro = true;
                maxWidth += (int) Math.round(1.0 / scaler.scale * unit.getDurationUs());
            } else if (clip.isCredits) {
                hasCredits = true;
                maxWidth += (int) Math.round(1.0 / scaler.scale * unit.getDurationUs());
            }

            styleClipView(clipView, unit.getDurationUs());
            clipView.setX((long)(1.0 / scaler.scale * unit.beginUs));
        }

        // hasIntro only goes from false to true, so this reset applies when no intro has ever been
        // found.
        if (!hasIntro)
            contentTrackView.setX(0);

        maxWidth += DeviceUtils.getScreenWidth() / 2;
        int width = maxWidth;
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width,
                LinearLayout.LayoutParams.MATCH_PARENT);

        timelineContainer.setLayoutParams(params);

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(width,
                LinearLayout.LayoutParams.MATCH_PARENT);

        titleTrackLayout.setLayoutParams(params1);

        // The trim range is recomputed only when the indicator is showing for a selected view,
        // since the pixel scale may have changed.
        if (selectedView != null && selectedView.isSelected()
                && trimIndicator.getVisibility() == View.VISIBLE)
            updateTrimIndicator();
    }

    /**
     * Limits the selected title's trim range to the gap between its neighbours: the left bound is
     * the latest end at or before its start, never less than the intro's length, and the right
     * bound is the earliest start at or after its end, never more than the total duration. Expects
     * selectedView to be non-null.
     */
    private void updateTrimIndicator() {
        TrimView.TrimRange range = null;
        TimelineEntry entry = (TimelineEntry) selectedView.getTag(R.id.timeline_unit);

        if (entry != null && entry.clip != null) {

            // For example, with a 2 s intro, a title ending at 5 s and another starting at 12 s, a
            // title at 6 s to 9 s can be trimmed between 5 s and 12 s.
            long minLeft = hasIntro ? introUnit.getDurationUs() : 0;
            long maxRight = host.getTotalDuration();

            for (TimelineEntry ue : overlayUnits) {
                if (entry.beginUs >= ue.endUs)
                    minLeft = Math.max(ue.endUs, minLeft);

                if (ue.beginUs >= entry.endUs)
                    maxRight = Math.min(ue.beginUs, maxRight);
            }

            range = new TrimView.TrimRange(entry.beginUs, entry.endUs,
                    minLeft, maxRight, true);
        }

        if (range != null) {
            trimIndicator.setReferrer(range);
            trimIndicator.setVisibility(View.VISIBLE);
        } else {
            trimIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Called on every resize, so it also reattaches the click listener and rebinds the title text
     * each time.
     */
    private void styleClipView(TrackClipView clipView, final long duration) {

        setViewWidth(clipView, duration);
        bindClickListener(clipView);
        clipView.setBackgroundResource(R.drawable.bg_material_item);
        bindTitle(clipView);

    }

    /**
     * Shows the clip's text in the view's title field, stretched to full height; views whose tag
     * holds no text clip are left as they are.
     */
    public static void bindTitle(View clipView) {
        TextView titleView = (TextView) clipView.findViewById(R.id.item_view_title);

        TextClip clip = getItemData(clipView);
        if (clip instanceof TextClip) {
            titleView.setText(clip.text);
            ViewGroup.LayoutParams params = titleView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            titleView.setLayoutParams(params);
        }
    }

    /**
     * Returns the text clip of the view's tagged entry, or null when the view or tag is missing.
     */
    public static TextClip getItemData(View v) {
        TimelineEntry unit = getUnit(v);
        return unit == null ? null : (TextClip) unit.clip;
    }

    public static TimelineEntry getUnit(View v) {
        return v != null ?
                (TimelineEntry) v.getTag(R.id.timeline_unit) : null;
    }

    /**
     * Width is duration divided by the scale, rounded; for example 2,500,000 µs at 10,000 µs per
     * pixel gives 250 pixels.
     */
    private void setViewWidth(View v, long duration) {
        int width = (int)Math.round(1.0 / scaler.scale * duration);
        v.setLayoutParams(new RelativeLayout.LayoutParams(width,
                RelativeLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * Moves every title except index 0, and every main track entry, later by shift microseconds;
     * callers pass the intro's duration after inserting it at index 0.
     */
    public final void shiftUnits(final long shift) {
        for (int i = 1; i < overlayUnits.size(); i++) {
            TimelineEntry unit = overlayUnits.get(i);
            unit.endUs += shift;
            unit.beginUs += shift;
        }
        for (int i = 0; i < mainTrackUnits.size(); i++) {
            TimelineEntry unit = mainTrackUnits.get(i);
            unit.endUs += shift;
            unit.beginUs += shift;
        }
    }

    /**
     * Apply sends an analytics event with which title kinds are present, but only if the panel was
     * changed, then always calls host.prepare and reports the item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.editorMenuApply:
            {
                if (active) {
                    boolean hasRegular = false;
                    for (TimelineEntry unit : overlayUnits) {
                        TextClip clip = (TextClip) unit.clip;
                        if (clip.isRegular()) {
                            hasRegular = true;
                            break;
                        }
                    }

                    Map<Analytics.ParamKey, String> actions = new HashMap<>();
                    actions.put(AnalyticsParam.INTRO, String.valueOf(hasIntro));
                    actions.put(AnalyticsParam.DEFAULT, String.valueOf(hasRegular));
                    actions.put(AnalyticsParam.OUTRO, String.valueOf(hasOutro));
                    actions.put(AnalyticsParam.CREDITS, String.valueOf(hasCredits));
                    Analytics.trackEvent(AnalyticsEvent.APPLY_TITLE_PANEL, actions);
                }
                host.prepare();
            }
            return true;
            default:
            break;
        }
        return false;
    }

    /**
     * Reports title bounds in main track time for scalable views, so their positions match the
     * main track, which sits to the right of any intro.
     */
    private final TimelineScalableView.ScalableBroker scalableBroker = new TimelineScalableView.ScalableBroker() {
        @Override
        public long[] getScaledBounds(View view) {
            if (view instanceof TimelineScalableView) {
                TimelineEntry unit = getUnit(view);

                if (unit != null) {
                    long beginUs = unit.beginUs, endUs = unit.endUs;
                    // With an intro, both ends are moved earlier by its duration, matching the
                    // main track view's offset.
                    if (hasIntro) {
                        beginUs = unit.beginUs - introUnit.getDurationUs();
                        endUs = unit.endUs - introUnit.getDurationUs();
                    }
                    return new long[]{beginUs, endUs};
                }
            }
            return null;
        }

        @Override
        public long computeScaledRight(final View view) {
            if (view instanceof TimelineScalableView) {
                TimelineEntry unit = getUnit(view);

                if (unit != null) {
                    long endUs = unit.endUs;
                    if (hasIntro)
                        endUs -= introUnit.getDurationUs();
                    // Right edge in pixels: the end time, less any intro, divided by the scale.
                    return (long) (endUs * (1.0 / scaler.scale));
                } else {
                    Log.w(TAG, "Unit not found");
                }
            } else {
                Log.w(TAG, "View is not scalable.");
            }
            // Without an entry or a scalable view it falls back to the view's current right edge.
            return view.getRight();
        }
    };

    /**
     * Picks a title by touching it on the preview: only a title under the playhead is tested.
     */
    private final class TitleGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(final MotionEvent e) {

            // Finds the first title whose time range contains the playhead; with none, the touch
            // is ignored.
            if (overlayUnits.size() != 0) {
                int position = -1;
                for (int i = 0; i < overlayUnits.size(); i++) {

                    if (overlayUnits.get(i).beginUs <= host.getCurrentPosition()
                            && overlayUnits.get(i).endUs >= host.getCurrentPosition()) {
                        position = i;
                        break;
                    }
                }

                if (position != -1) {
                    TimelineEntry unit = overlayUnits.get(position);
                    List<TimelineEntry> units = new ArrayList<>();
                    units.add(unit);

                    for (int i = units.size() - 1; i >= 0; --i) {
                        TimelineEntry entryUnit = units.get(i);

                        if (entryUnit != null) {
                            boolean intersects = false;

                            Point point = new Point(Math.round(e.getX()), Math.round(e.getY()));
                            Clip unitClip = entryUnit.clip;
                            if (unitClip instanceof TextClip) {
                                TitleClipEditor.TextOverlayController editorClip = clipHelper.new TextOverlayController(null, (TextClip) unitClip);
                                Rect textBounds = editorClip.computeBounds((TextClip)unitClip);

                                int rotation = ((TextClip) unitClip).coordinates != null ?
                                        ((TextClip) unitClip).coordinates.rotateAngle : 0;
                                // Map the touch point into the title's unrotated frame
                                Matrix matrix = new Matrix();
                                // Rotating by the negative angle around the bounds' centre undoes
                                // the title's rotation, so an upright rectangle test works; for
                                // example a title rotated 30 degrees is tested with the point
                                // turned −30 degrees.
                                matrix.postRotate(-rotation, textBounds.centerX(), textBounds.centerY());
                                float[] pt = new float[2];
                                pt[0] = point.x;
                                pt[1] = point.y;
                                matrix.mapPoints(pt);
                                intersects = textBounds.contains(Math.round(pt[0]),
                                        Math.round(pt[1]));
                            }

                            // A hit clicks the matching track view, which selects the title the
                            // same way a tap on the track does.
                            if (intersects) {
                                for (int j = 0; j < titleTrackLayout.getChildCount(); j++) {
                                    TrackClipView clipView = (TrackClipView) titleTrackLayout.getChildAt(j);

                                    if (getUnit(clipView) == entryUnit) {
                                        clipClickListener.onClick(clipView);
                                    }
                                }
                                return true;
                            }
                        }
                    }

                    // A touch outside the title under the playhead deselects as the other paths
                    // do.
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                        host.onDismiss();
                        clearPending(null);
                        bindTitle(selectedView);
                    }
                    trimIndicator.setVisibility(View.GONE);
                    trimIndicator.reset();
                    selectedView = null;
                }
            }
            // Always claims the touch so the detector keeps receiving the gesture.
            return true;
        }
    }

}
