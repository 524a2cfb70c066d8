/*
 * Runs the editing page of one saved project. loadProject fetches two copies of the project
 * through ProjectManager.openProjectPair. onProjectLoaded then builds the player, the switcher and
 * the transition slots on the first load only, and opens the main panel. setPanel swaps the
 * fragment in the panel container, and for a clip panel it plays the selected clip alone. The
 * panels report back through the host methods (setClip, the onSelected overloads, prepare, show),
 * which either copy the edited project into the applied one through commit or copy the applied one
 * back, and then return to the main panel. cursor counts visible clips and is shifted by
 * transitionSlots.firstPreIndex() whenever it indexes layer 0. A non-empty editHistory means
 * unsaved edits, which back, produce and add-media save.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Pair;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.torletro.util.Size;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.a.BaseEffect;
import com.pribelio.videoslideshow.musicvideomaker.page.BaseActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.SwitcherCallbacks;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.SwitcherController;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.SwitcherPanel;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.TextHint;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.ZoomTouchListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.AudioPanel;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.ClipEditorPanel;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.ColorAdjustPanel;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.KenBurnsFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.MainPanelFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.StickerEditorPanel;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.TrimPanel;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.state.ItemState;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.state.ProjectState;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.MediaPickerActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.produce.ProduceActivity;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectErrorCode;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectInfo;
import com.pribelio.videoslideshow.musicvideomaker.project.ProjectManager;
import com.pribelio.videoslideshow.musicvideomaker.project.ResultHandler;
import com.pribelio.videoslideshow.musicvideomaker.thumbnail.ThumbnailCache;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipPredicates;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipUtils;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MusicClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transition;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.ClipThumbnailHostView;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;
import com.pribelio.videoslideshow.musicvideomaker.widget.ResizerView;
import com.pribelio.videoslideshow.musicvideomaker.widget.WaitingDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * The editor of a saved project: its movie preview (MoviePlayerController on the engine's
 * MoviePlayer, with a tap to play or pause and a swipe to scrub), the storyboard of its clips with
 * the transition slots between them, and the panels that edit it (main panel, trim, Ken Burns,
 * colour, action, audio, titles, stickers), which reach it through the host interfaces they cast
 * it to. Two copies of the project are kept: the one the panels edit, and the last applied state,
 * which a discarded sub-panel goes back to. Back saves the project and leaves; produce saves it
 * and starts ProduceActivity.
 */
public final class EditorActivity extends BaseActivity implements
        MainPanelFragment.MainPanelCallbacks,
        AudioPanel.AudioPanelHost,
        ColorAdjustPanel.ColorAdjustHost,
        KenBurnsFragment.KenBurnsHost,
        TrimPanel.TrimPanelHost,
        StickerEditorPanel.PanelCallbacks,
        com.pribelio.videoslideshow.musicvideomaker.page.editor.panel.TitleEditorPanel.TitleEditorHost,
        TransitionSlots.EditorHost,
        BaseEditorFragment.ListenerSet.PanelIdListener {
    /**
     * Intent key for the ProjectInfo. It is read in onCreate, passed to the produce page and the
     * media picker, and read back from the picker's result.
     */
    private static final String EXTRA_PROJECT = "intent.project_info";
    /**
     * Key of the boolean reward flag, sent to ProduceActivity and read back from its result data.
     */
    private static final String EXTRA_REWARD = "com.pribelio.videoslideshow.musicvideomaker.rd";
    /**
     * Request codes that onActivityResult uses to tell the produce result from the media picker
     * result.
     */
    private static final int REQUEST_PRODUCE = 30001;
    private static final int REQUEST_ADD_MEDIA = 30002;

    /**
     * The orientation of the project: 1280 x 720 unless its aspect is the tall one.
     */
    public final class ProjectSettings {
        /**
         * Reports landscape while no project is loaded, so anything asking before onProjectLoaded
         * gets the 1280 x 720 shape.
         */
        public boolean isLandscape() {
            // isWideAspect() holds for aspect ratios 2 and 3, which the media picker and the
            // produce page use for 9:16.
            return project == null || !project.isWideAspect();
        }
    }

    /**
     * One instance, read both by onProjectLoaded and by isPortrait.
     */
    final ProjectSettings projectSettings = new ProjectSettings();

    /**
     * Replaced by the picker's result in onActivityResult before the project is loaded again.
     */
    ProjectInfo projectInfo;
    /** The project the panels edit. */
    ProjectEditor project;
    /** The project as last applied; a discarded sub-panel goes back to it. */
    ProjectEditor committed;
    /**
     * Created on the first successful load and reused by later loads; its portrait flag is fixed
     * at creation, and onProjectLoaded compares it with the project.
     */
    MoviePlayerController controller;
    /**
     * Holds the head and tail flags that updateSlots sets; its firstPreIndex and lastPostIndex
     * turn cursor into a layer-0 index and size the visible list.
     */
    TransitionSlots transitionSlots;
    /**
     * The fragment last passed to setPanel, and the most recent main panel; onBackPressed compares
     * the two to tell whether a sub-panel is open.
     */
    BaseEditorFragment currentPanel;
    MainPanelFragment mainPanel;
    /**
     * Gets an entry on every commit or sticker change; it is cleared on load and after each save,
     * so back saves only when it is non-empty.
     */
    private final EditHistory editHistory = new EditHistory();
    private SwitcherPanel playSwitcher;
    private WaitingDialog loadingDialog;
    /**
     * Round-trips through ProduceActivity: sent as an extra and updated from its result.
     */
    private boolean rewardPending;

    /** The selected clip, counted among the clips the user sees (no transition padding). */
    int cursor;
    /** The rotation (and flip, +2) of the selected clip while a clip panel edits it. */
    int workingRotate;
    /** The movie position when the main panel was left, to come back to. */
    private long returnPositionUs;
    /** The clip position of the player when a clip panel opened (source time for trim). */
    private long panelStartUs;
    /** The height of the bottom area when the last panel was replaced, to animate from. */
    private int bottomHeightBefore;
    /**
     * Set by playbackWatcher while the movie plays, so that applyZoomView keeps the zoom views off
     * during playback.
     */
    private boolean playing;

    /**
     * Non-null only while a panel has asked for zoom through setZoomCallback; showMainPanel clears
     * it.
     */
    private ZoomTouchListener.ZoomCallback zoomCallback;
    private View.OnTouchListener previewTouchListener;
    private View.OnTouchListener timelineTouchListener;
    /**
     * Extra listeners that previewTouch feeds every touch; panels add and remove them through the
     * host.
     */
    private final List<View.OnTouchListener> touchListeners = new ArrayList<>();
    /**
     * A single slot: addPanelListener replaces any earlier listener, and playbackWatcher forwards
     * to whatever is set.
     */
    private PanelListener panelListener;

    private View movieFrame;
    private View resetButton;
    private View transitionToolbar;
    private ViewGroup subpanelContainer;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);

        // Without a project there is nothing to edit, so the page closes before any view is looked
        // up.
        projectInfo = getIntent().getParcelableExtra(EXTRA_PROJECT);
        if (projectInfo == null) {
            finish();
            return;
        }
        toolbar = (Toolbar) findViewById(R.id.topToolbar);
        setToolbarTitle(R.string.panel_main_toolbar_title);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new EditorActivityBackClickListener(this));
        movieFrame = findViewById(R.id.editorMovieFrame);
        resetButton = findViewById(R.id.editorResetButton);
        transitionToolbar = findViewById(R.id.editorTransitionToolbar);
        subpanelContainer = (ViewGroup) findViewById(R.id.editorSubpanelContainer);
        // Loading is asynchronous; the panels and the player are set up only when onProjectLoaded
        // runs.
        loadProject();
    }

    /**
     * Opens the project as two editors, one to edit and one kept as the applied state.
     */
    private void loadProject() {
        // The dialog is built with a 200 ms delay, so a fast load may finish before it appears.
        setLoadingVisible(true);
        // The results are delivered through the activity's handler, so both callbacks run on the
        // main thread.
        ProjectManager.openProjectPair(projectInfo, new ResultHandler<Pair<ProjectEditor, ProjectEditor>, ProjectErrorCode>(handler) {
            @Override
            public void onResult(Pair<ProjectEditor, ProjectEditor> pair) {
                setLoadingVisible(false);
                // The load may finish after the page is gone. The dialog is dismissed either way,
                // but the project is only applied to a live activity.
                if (!isActivityDestroyed()) {
                    onProjectLoaded(pair.first, pair.second);
                }
            }

            @Override
            public void onError(ProjectErrorCode errorCode) {
                setLoadingVisible(false);
                // Each known load failure gets its own message; any other code falls back to a
                // message naming the project file.
                if (ProjectErrorCode.PROJECT_CLIP_MISSING == errorCode) {
                    showErrorMessage(getString(R.string.project_loaded_clip_missing));
                } else if (ProjectErrorCode.PROJECT_CLIPS_MISSING == errorCode) {
                    showErrorMessage(getString(R.string.project_loaded_clips_missing));
                } else if (ProjectErrorCode.APP_OUT_OF_DATE == errorCode) {
                    showErrorMessage(getString(R.string.project_load_fail_new_version));
                } else {
                    showErrorMessage(getString(R.string.project_file_gone, projectInfo.fileName));
                }
            }
        });
    }

    /**
     * Builds the dialog once and keeps it; hiding dismisses it and drops the reference, so the
     * next load builds a fresh one. Asking to show it twice keeps the first one.
     */
    private void setLoadingVisible(boolean visible) {
        if (visible) {
            if (loadingDialog == null) {
                WaitingDialog.Builder builder = new WaitingDialog.Builder(this);
                builder.delayMillis = 200L;
                loadingDialog = builder.build();
            }
        } else if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    final void onProjectLoaded(ProjectEditor edited, ProjectEditor applied) {
        project = edited;
        committed = applied;
        // The canvas the titles and stickers are placed on, and the producer's proxy size.
        boolean landscape = projectSettings.isLandscape();
        // The controller was made for one orientation and cannot switch. For example, a controller
        // created portrait (portrait true) meets a project that is now landscape (landscape true),
        // and the page restarts itself with the current projectInfo instead.
        if (controller != null && controller.portrait == landscape) {
            // The picker changed the aspect: the page opens the project again in its new shape.
            startActivity(getIntent().putExtra(EXTRA_PROJECT, projectInfo));
            finish();
            return;
        }
        // Both copies get the same canvas: 1280 x 720 in landscape, 720 x 1280 in portrait.
        project.width = committed.width = landscape ? 1280 : 720;
        project.height = committed.height = landscape ? 720 : 1280;
        // The freshly loaded project matches what is saved, so there is nothing to save yet, and
        // the selection starts at the first clip.
        editHistory.clear();
        cursor = 0;
        // First load only. A reload after the media picker keeps the existing controller, switcher
        // and slots.
        if (controller == null) {
            controller = new MoviePlayerController(this, !landscape, R.id.editorMovieFrame, R.id.editorMovieView,
                    R.id.editorHintText, R.id.editorViewState, R.id.editorBottomPanel);
            // The play/pause switcher over the preview replaces the controller's disabled ones.
            playSwitcher = new SwitcherPanel((ViewSwitcher) findViewById(R.id.editorPlaySwitcher), controller.playbackListener);
            controller.defaultSwitcher = playSwitcher;
            controller.activeSwitcher = playSwitcher;
            controller.callback = playbackWatcher;
            controller.containerOverride = previewTouch;
            transitionSlots = new TransitionSlots(this);
            // Binds no panel timeline, which puts previewTouch on the default switcher.
            bindSwitcher(null);
        }
        // The slots must be known before the movie loads and the storyboard is built, because both
        // index the clips through them.
        updateSlots();
        reloadMovie(0L);
        setPanel(new MainPanelFragment());
    }

    // =============================================================================================
    // The project and its selected clip
    // =============================================================================================

    /**
     * Whether the project starts and ends with a padding clip that carries a head or tail
     * transition.
     */
    private void updateSlots() {
        // Layer 0 is the clip track. Each flag is set only when there are at least two clips and
        // that end clip passes ClipPredicates.isEnabledClip.
        int count = project.getClipCount(0);
        transitionSlots.firstPre = count > 1 && ClipPredicates.isEnabledClip(project.getClipAt(0, 0).clip);
        transitionSlots.lastPost = count > 1 && ClipPredicates.isEnabledClip(project.getClipAt(0, count - 1).clip);
        transitionSlots.setup = true;
        // Clamps the selection into the visible range. For example, cursor 5 with 3 visible clips
        // becomes 2. With no visible clips, min gives -1 and max lifts it back to 0.
        cursor = Math.max(0, Math.min(cursor, visibleCount() - 1));
    }

    final int visibleCount() {
        // Derived from the raw layer-0 count and the two index values of transitionSlots, so it
        // moves whenever updateSlots changes the flags.
        return project.getClipCount(0) - transitionSlots.firstPreIndex() + transitionSlots.lastPostIndex();
    }

    final TimelineEntry selectedEntry() {
        // The raw layer-0 index is cursor plus firstPreIndex(), skipping a leading padding clip
        // when there is one.
        return project.getClipAt(0, cursor + transitionSlots.firstPreIndex());
    }

    final VideoClip selectedClip() {
        // Layer-0 entries are cast to VideoClip; the storyboard and the clip panels do the same.
        return (VideoClip) selectedEntry().clip;
    }

    /** Marks an edit and makes the edited project the applied one. */
    private void commit(TimelineEntry entry) {
        // Records the edit first, then copies the edited project into the applied one, so a later
        // discard returns to this state.
        editHistory.record(EditHistory.CHANGED, entry);
        ClipUtils.copyFrom(committed, project);
    }

    /**
     * Drops the edits of the open sub-panel: the project goes back to its applied state.
     */
    static void discardSubpanelEdit(EditorActivity activity) {
        if (activity.currentPanel != null) {
            // Clearing the flag means a second back press on the same panel no longer asks for
            // confirmation.
            activity.currentPanel.active = false;
        }
        // The first argument receives the copy: the edited project is overwritten with the applied
        // one.
        ClipUtils.copyFrom(activity.project, activity.committed);
        // A discard can change the clip count, so the slots and the cursor bound are rebuilt.
        activity.updateSlots();
    }

    // =============================================================================================
    // Preview
    // =============================================================================================

    final void reloadMovie(long positionUs) {
        // Turns off any trim range a panel set through onProgress, then loads the whole project
        // with the position clamped to [0, duration]. For example, -5 s gives 0, and a time past
        // the end gives the duration.
        controller.trimState.active = false;
        controller.loadClip(project, Math.max(0L, Math.min(positionUs, project.getDuration())), ProjectEditor.TrackId.TRACK_1);
    }

    /**
     * Plays one clip alone, at positionUs of it, turned as the clip panel has it.
     */
    final void previewClip(VideoClip clip, long positionUs) {
        // Builds a throwaway one-entry project with the real project's aspect and canvas, so the
        // panel's clip plays exactly as it would in the movie.
        ProjectEditor preview = new ProjectEditor();
        preview.setAspectRatio(project.getAspectRatio());
        preview.width = project.width;
        preview.height = project.height;
        TimelineEntry entry = new TimelineEntry();
        entry.clip = clip.copy();
        entry.beginUs = 0L;
        entry.endUs = clip.getDuration();
        // The entry takes the rotation under edit, and the volume and mute of the real entry, so
        // picture and sound match the clip in place.
        entry.userRotate = workingRotate;
        TimelineEntry source = selectedEntry();
        entry.volume = source.volume;
        entry.mute = source.mute;
        preview.insertClip(0, 0, entry);
        // The position is clamped to the clip: [0, endUs].
        controller.loadClip(preview, Math.max(0L, Math.min(positionUs, entry.endUs)), ProjectEditor.TrackId.TRACK_1);
    }

    /**
     * Plays the movie with one more entry (a title or sticker from the library) at the current
     * position, without changing the project.
     */
    private void previewWith(int layer, TimelineEntry entry, long positionUs) {
        // Works on a copy, so the project itself never receives the previewed entry.
        ProjectEditor preview = new ProjectEditor();
        ClipUtils.copyFrom(preview, project);
        preview.width = project.width;
        preview.height = project.height;
        int index = 0;
        // Finds the first entry that begins later than the new one, keeping the layer sorted by
        // begin time with ties after the existing entries. For example, begins 0, 2 s and 5 s with
        // a new entry at 2 s give index 2.
        while (index < preview.getClipCount(layer) && preview.getClipAt(layer, index).beginUs <= entry.beginUs) {
            index++;
        }
        preview.insertClip(layer, index, entry);
        controller.loadClip(preview, positionUs, ProjectEditor.TrackId.TRACK_1);
        // Playback starts at once, so the user sees the chosen item in motion.
        controller.play();
    }

    /** The frame of the selected clip at the player's position, for the zoom views. */
    private void showSelectedFrame() {
        VideoClip clip = selectedClip();
        // A clip without a file (a colour clip) has no frame to show.
        if (clip.filePath == null) {
            return;
        }
        // The trim panel plays the whole source; the other clip panels the clip from its in point.
        long timeUs = controller.getCurrentPosition() + (currentPanel instanceof TrimPanel ? 0L : clip.inTimeUs);
        // A picture has only one frame, read at time 0.
        if (clip.isPicture()) {
            timeUs = 0L;
        }
        // Before the first layout the frame is read at the canvas size.
        int width = controller.container.getWidth() > 0 ? controller.container.getWidth() : project.width;
        int height = controller.container.getHeight() > 0 ? controller.container.getHeight() : project.height;
        controller.showFrame(clip.filePath, clip.isPicture(), clip.orientation, timeUs, width, height, workingRotate, false);
    }

    /**
     * The zoom views (still frame over the preview, pinch and pan) while a panel has a zoom
     * callback and the movie is not playing.
     */
    private void applyZoomView() {
        // Zoom is on only while a panel supplied a callback and the movie is stopped; pausing and
        // playing flip it through playbackWatcher.
        controller.zoomMode = zoomCallback != null && !playing;
        controller.layoutHost.setZoomEnabled(controller.zoomMode);
    }

    /** Keeps the zoom views off while the movie plays, then tells the panel. */
    private final PanelListener playbackWatcher = new PanelListener() {
        @Override
        public void onPanelOpen() {
            // The controller reports playback start through onPanelOpen and stop through
            // onPanelClose.
            playing = true;
            applyZoomView();
            if (panelListener != null) {
                panelListener.onPanelOpen();
            }
        }

        @Override
        public void onPanelClose() {
            playing = false;
            applyZoomView();
            if (panelListener != null) {
                panelListener.onPanelClose();
            }
        }
    };

    /**
     * Touches of the preview: the panel's preview listener first (consuming them or not), the
     * timeline and registered listeners, then scrubbing on the play/pause switcher.
     */
    private final View.OnTouchListener previewTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // A panel listener that returns true takes the touch completely: nothing below sees
            // it.
            if (previewTouchListener != null && previewTouchListener.onTouch(v, event)) {
                return true;
            }
            if (timelineTouchListener != null) {
                timelineTouchListener.onTouch(v, event);
            }
            // Iterates over a copy, so a listener may remove itself from touchListeners during
            // dispatch.
            for (View.OnTouchListener listener : new ArrayList<>(touchListeners)) {
                listener.onTouch(v, event);
            }
            // Scrubbing applies only to touches on the play/pause switcher, and the result is
            // whatever the scrub listener reports.
            return v == playSwitcher.switcher && controller.scrubTouchListener.onTouch(v, event);
        }
    };

    // =============================================================================================
    // Panels
    // =============================================================================================

    @Override
    public void setPanel(BaseEditorFragment panel) {
        // A clip panel needs a selected clip; with no visible clips, selectedEntry would have
        // nothing to return, so the request is ignored.
        if (isClipPanel(panel) && visibleCount() == 0) {
            return;
        }
        if (currentPanel != null) {
            // The panels' onPanelShown drops their callbacks: it is their leave hook.
            currentPanel.onPanelShown();
            // The outgoing panel had hidden the preview, so the preview is shown and reattached
            // before the next panel arrives.
            if (!currentPanel.isEnabled()) {
                movieFrame.setVisibility(View.VISIBLE);
                controller.attachView();
            }
        }
        // Only leaving the main panel for another panel stores the position; returning to the main
        // panel later resumes there through showMainPanel.
        if (currentPanel == mainPanel && mainPanel != null && !(panel instanceof MainPanelFragment)) {
            returnPositionUs = controller.getCurrentPosition();
        }
        currentPanel = panel;
        if (panel instanceof MainPanelFragment) {
            mainPanel = (MainPanelFragment) panel;
        } else {
            preparePanelPreview(panel);
        }
        if (!panel.isEnabled()) {
            // A panel that covers the screen (audio) takes the preview away.
            controller.detachView();
            movieFrame.setVisibility(View.GONE);
        }
        // Saved before the replacement, so setCanvasSize can animate from the old height.
        bottomHeightBefore = controller.bottomView.getHeight();
        // Panel swaps can come from asynchronous callbacks after the state is saved, so the commit
        // allows state loss.
        getFragmentManager().beginTransaction().replace(R.id.editorPanelContainer, panel).commitAllowingStateLoss();
        setToolbarTitle(panel.getPanelTitleRes());
        invalidateOptionsMenu();
        if (panel instanceof MainPanelFragment) {
            // Posted after the transaction was committed, so it runs later on the main thread. If
            // the storyboard is still missing, refreshStoryboard just returns.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    refreshStoryboard();
                }
            });
        }
    }

    /**
     * A clip panel plays the selected clip alone: the trim panel its whole source, the others the
     * clip as it is.
     */
    private static boolean isClipPanel(BaseEditorFragment panel) {
        return panel instanceof TrimPanel || panel instanceof KenBurnsFragment || panel instanceof ColorAdjustPanel
                || panel instanceof ClipEditorPanel;
    }

    private void preparePanelPreview(BaseEditorFragment panel) {
        // Other panels keep the full movie that is already loaded.
        boolean trim = panel instanceof TrimPanel;
        if (!isClipPanel(panel)) {
            return;
        }
        TimelineEntry entry = selectedEntry();
        VideoClip clip = selectedClip();
        // The rotation under edit starts from the entry's own value.
        workingRotate = entry.userRotate;
        // The position inside the clip where the main panel was left, clamped to [0, duration-1].
        // For example, leaving at 7 s in a clip that begins at 5 s and lasts 4 s gives 2 s;
        // leaving at 3 s gives 0.
        long offset = Math.max(0L, Math.min(returnPositionUs - entry.beginUs, clip.getDuration() - 1L));
        if (trim) {
            VideoClip source = clip.copy();
            source.clearTransitions();
            source.timeShifts.clear();
            source.inTimeUs = 0L;
            // The trim source spans the whole file (10 s for a picture). The start is the in point
            // plus the offset: in point 1 s and offset 2 s start at 3 s of the source.
            source.outTimeUs = clip.isPicture() ? 10000000L : clip.originalDurationUs;
            panelStartUs = clip.inTimeUs + offset;
            previewClip(source, panelStartUs);
        } else {
            VideoClip copy = clip.copy();
            copy.clearTransitions();
            // The other clip panels play the clip itself, minus its transitions, from the same
            // offset.
            panelStartUs = offset;
            previewClip(copy, panelStartUs);
        }
    }

    final void showMainPanel() {
        // Panel hooks set on the controller are dropped before the main panel comes back, and zoom
        // is recomputed with no callback.
        zoomCallback = null;
        applyZoomView();
        controller.thumbnailListener = null;
        controller.gestureDetector = null;
        updateSlots();
        // The full movie is reloaded at the position stored when the main panel was left.
        reloadMovie(returnPositionUs);
        setPanel(new MainPanelFragment());
    }

    @Override
    public void onPanelIdChanged(int panelId) {
        // The area holds at most one inflated layout. An id of 0 or less means none and hides the
        // container.
        subpanelContainer.removeAllViews();
        if (panelId > 0) {
            getLayoutInflater().inflate(panelId, subpanelContainer, true);
        }
        subpanelContainer.setVisibility(panelId > 0 ? View.VISIBLE : View.GONE);
        // Only the main subpanel's add-media button is wired here; its storyboard is filled by
        // refreshStoryboard.
        if (panelId == R.layout.editor_main_subpanel) {
            subpanelContainer.findViewById(R.id.mainSubpanelAddMedia).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addMedia();
                }
            });
        }
    }

    @Override
    public View getSubpanelView() {
        return subpanelContainer;
    }

    @Override
    public View getResetButton() {
        return resetButton;
    }

    @Override
    public View getTransitionToolbar() {
        return transitionToolbar;
    }

    @Override
    public int getTopBarHeight() {
        return toolbar.getHeight();
    }

    @Override
    public void setCanvasSize(Size size) {
        // The bottom area grows or shrinks to the panel's height, the preview taking the rest;
        // measured once the layout pass that reported the size is over.
        final int from = bottomHeightBefore;
        // Reset so a second call before the next setPanel starts from the current height instead.
        bottomHeightBefore = 0;
        handler.post(new Runnable() {
            @Override
            public void run() {
                View bottom = controller.bottomView;
                // Without a saved height, the animation starts from the bottom area's current
                // height.
                int start = from > 0 ? from : bottom.getHeight();
                // An exact width with an unspecified height yields the height the new panel wants.
                bottom.measure(View.MeasureSpec.makeMeasureSpec(bottom.getWidth(), View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int to = bottom.getMeasuredHeight();
                // Animates only when both heights are known and differ. For example, 300 px to 180
                // px over 200 ms; savedHeight keeps the target.
                if (start > 0 && to > 0 && start != to) {
                    controller.resizing = true;
                    controller.savedHeight = to;
                    HeightAnimation animation = new HeightAnimation(controller, start, to);
                    animation.setDuration(200L);
                    bottom.startAnimation(animation);
                }
            }
        });
    }

    @Override
    public void setHelpScreen(HelpScreen screen) {
        screen.show(this);
    }

    @Override
    public void onBackPressed() {
        // Before the project loads there is nothing to save, so back behaves normally.
        if (project == null) {
            super.onBackPressed();
            return;
        }
        if (currentPanel != null && currentPanel != mainPanel) {
            // An active sub-panel asks before discarding, and the positive action runs
            // EditorActivityDiscardRunnable. An inactive one returns at once through show(), which
            // restores the applied project.
            if (currentPanel.active) {
                DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(this,
                        getString(R.string.editor_message_confirm_discard_edit_subpanel_2));
                builder.positiveAction = new EditorActivityDiscardRunnable(this);
                builder.negativeText = getString(R.string.cancel);
                builder.show();
            } else {
                show();
            }
            return;
        }
        // A main panel with its bottom bar disabled has the transition list open, and back closes
        // that list first.
        if (mainPanel != null && mainPanel.getView() != null && !mainPanel.isBottomBarEnabled()) {
            mainPanel.hideTransitionPanel();
            return;
        }
        controller.pause();
        // The edited project is saved only when edits were recorded; this save has no callback,
        // unlike save().
        if (!editHistory.isEmpty()) {
            ProjectManager.saveProject(projectInfo, project);
            editHistory.clear();
        }
        super.onBackPressed();
    }

    // =============================================================================================
    // Storyboard (main panel): the clips and the transition slots around them
    // =============================================================================================

    final void refreshStoryboard() {
        // The storyboard lives inside the main subpanel and is absent while any other layout or
        // none is inflated.
        LinearLayout board = (LinearLayout) subpanelContainer.findViewById(R.id.mainSubpanelStoryboard);
        if (board == null || project == null) {
            return;
        }
        board.removeAllViews();
        int count = visibleCount();
        // Alternates slots and clips and ends with a tail slot, so n clips give 2n+1 views. With 3
        // clips: head slot, clip 0, slot 1, clip 1, slot 2, clip 2, tail slot 3.
        for (int i = 0; i < count; i++) {
            board.addView(createSlotView(i, i == 0, false));
            board.addView(createClipView(i));
        }
        if (count > 0) {
            board.addView(createSlotView(count, false, true));
        }
        if (mainPanel != null && mainPanel.getView() != null && count > 0) {
            // The action button for a video, the Ken Burns button for a photo.
            if (selectedClip().isVideo()) {
                mainPanel.onPlaybackStart();
            } else {
                mainPanel.onPlaybackStop();
            }
        }
    }

    private int dp(int value) {
        // Converts dp to pixels, rounded. For example, at density 2.0, 32 dp gives 64 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private View createSlotView(final int position, final boolean head, final boolean tail) {
        int first = transitionSlots.firstPreIndex();
        boolean hasTransition;
        if (head) {
            hasTransition = transitionSlots.firstPre;
        } else if (tail) {
            hasTransition = transitionSlots.lastPost;
        } else {
            // A middle slot at position i shows whether the clip at first+i has an in-transition,
            // the one coming from the clip before it.
            hasTransition = ((VideoClip) project.getClipAt(0, first + position).clip).inTransition != null;
        }
        TextView slot = new TextView(this);
        slot.setText(hasTransition ? R.string.editor_slot_transition : R.string.editor_slot_none);
        slot.setGravity(android.view.Gravity.CENTER);
        slot.setLayoutParams(new LinearLayout.LayoutParams(dp(32), dp(56)));
        slot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTransitions(position, head, tail);
            }
        });
        return slot;
    }

    private View createClipView(final int position) {
        VideoClip clip = (VideoClip) project.getClipAt(0, transitionSlots.firstPreIndex() + position).clip;
        FrameLayout frame = new FrameLayout(this);
        frame.setLayoutParams(new LinearLayout.LayoutParams(dp(62), dp(62)));
        frame.setPadding(dp(3), dp(3), dp(3), dp(3));
        // The selected clip is framed in the app's blue; the others have no background.
        if (position == cursor) {
            frame.setBackgroundColor(getResources().getColor(R.color.app_main_blue));
        }
        if (clip.filePath == null) {
            View color = new View(this);
            // A clip without a file is drawn as its pattern's background colour, or as colour 0
            // when it has no pattern.
            color.setBackgroundColor(clip.colorPattern == null ? 0 : clip.colorPattern.backgroundColor);
            frame.addView(color, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            ClipThumbnailHostView thumbnails = new ClipThumbnailHostView(this);
            thumbnails.setVideoPath(clip.filePath, clip.isPicture(), clip.orientation);
            // The thumbnails cover only the trimmed span of the source.
            thumbnails.setInTimeUs(clip.inTimeUs);
            thumbnails.setOutTimeUs(clip.outTimeUs);
            frame.addView(thumbnails, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectClip(position);
            }
        });
        return frame;
    }

    final void selectClip(int position) {
        // No bounds check is made: callers pass a position from the storyboard, inside [0,
        // visibleCount).
        cursor = position;
        TimelineEntry entry = selectedEntry();
        controller.pause();
        // Pauses, then jumps the movie to the selected clip's start.
        controller.seekListener.onSeekTo(entry.beginUs);
        if (mainPanel != null && mainPanel.getView() != null) {
            mainPanel.refreshMovieUi();
        }
        // Redrawn so the highlight moves to the new clip.
        refreshStoryboard();
    }

    /**
     * Opens the transition list for a slot: before the first clip (head), after the last (tail)
     * or between two clips, with the transition it holds and the longest it may last.
     */
    final void openTransitions(int position, boolean head, boolean tail) {
        // Transitions are edited only from the main panel.
        if (currentPanel != mainPanel || mainPanel == null) {
            return;
        }
        int first = transitionSlots.firstPreIndex();
        int index;
        Transition current;
        long maxDuration;
        if (head) {
            index = first;
            VideoClip clip = (VideoClip) project.getClipAt(0, index).clip;
            current = clip.inTransition;
            maxDuration = clip.getDuration();
        } else if (tail) {
            // The tail slot edits the last visible clip's out-transition.
            index = first + visibleCount() - 1;
            VideoClip clip = (VideoClip) project.getClipAt(0, index).clip;
            current = clip.outTransition;
            maxDuration = clip.getDuration();
        } else {
            // Middle slots exist only for positions 1 to count-1, so index-1 is always a real clip
            // before this one.
            index = first + position;
            VideoClip clip = (VideoClip) project.getClipAt(0, index).clip;
            VideoClip previous = (VideoClip) project.getClipAt(0, index - 1).clip;
            current = clip.inTransition;
            // Bounded by the shorter neighbour. For example, clips of 4 s and 2.5 s allow at most
            // 2.5 s.
            maxDuration = Math.min(clip.getDuration(), previous.getDuration());
        }
        mainPanel.showTransitionPanel(maxDuration, current, transitionSlots.createListener(index, head, tail));
    }

    // =============================================================================================
    // TransitionSlots.EditorHost
    // =============================================================================================

    @Override
    public ProjectEditor getTrack() {
        // The edited copy, not the applied one; commitEdit later copies it across.
        return project;
    }

    @Override
    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    @Override
    public void setFlags(boolean hasTransition, boolean canHaveTransition) {
        // Both flags are ignored: the storyboard is rebuilt from the project itself.
        refreshStoryboard();
    }

    @Override
    public void refreshView() {
        // Order matters: the slots change first, then the movie reloads at the current position,
        // then the panel UI and the storyboard follow.
        updateSlots();
        reloadMovie(controller.getCurrentPosition());
        if (mainPanel != null && mainPanel.getView() != null) {
            mainPanel.refreshMovieUi();
        }
        refreshStoryboard();
    }

    @Override
    public void pushUndo() {
        refreshView();
    }

    @Override
    public void beginEdit() {
        controller.pause();
    }

    @Override
    public void commitEdit() {
        // No entry is attached to the edit record; the whole project is copied to the applied
        // state.
        commit(null);
    }

    // =============================================================================================
    // Produce and add media
    // =============================================================================================

    /** Saves the project, then runs next. */
    private void save(final Runnable next) {
        ProjectManager.saveProjectWithCallback(projectInfo, project, new ResultHandler<Void, ProjectErrorCode>(handler) {
            @Override
            public void onResult(Void result) {
                // The history is cleared and next runs only on success. On failure a toast appears
                // and next never runs, so neither produce nor the picker opens.
                editHistory.clear();
                if (next != null) {
                    next.run();
                }
            }

            @Override
            public void onError(ProjectErrorCode errorCode) {
                App.showToast(R.string.editor_message_save_failed);
            }
        });
    }

    @Override
    public void produceMovie() {
        // Ignored before load and on a double tap.
        if (project == null || DeviceUtils.isDoubleClick()) {
            return;
        }
        // Paused first, so the save and the next page start from a stopped player.
        controller.pause();
        save(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(EditorActivity.this, ProduceActivity.class);
                intent.putExtra(EXTRA_PROJECT, projectInfo);
                intent.putExtra(EXTRA_REWARD, rewardPending);
                startActivityForResult(intent, REQUEST_PRODUCE);
            }
        });
    }

    /**
     * Opens the media picker on the project's storyboard; it saves the project and returns it.
     */
    final void addMedia() {
        if (DeviceUtils.isDoubleClick()) {
            return;
        }
        controller.pause();
        save(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(EditorActivity.this, MediaPickerActivity.class);
                intent.putExtra(EXTRA_PROJECT, projectInfo);
                // Opens the picker on tab type 1 with the storyboard shown; the last extra comes
                // from TransitionTypes.resolveType on this project.
                intent.putExtra("mediapicker.Tab_Types", 1);
                intent.putExtra("mediapicker.Show_Storyboard", true);
                intent.putExtra("editor.pip_track_usage", TransitionTypes.resolveType(0, project, false).type);
                startActivityForResult(intent, REQUEST_ADD_MEDIA);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PRODUCE && data != null) {
            // Takes the reward flag from the produce result; when the extra is missing, the
            // current value is kept.
            rewardPending = data.getBooleanExtra(EXTRA_REWARD, rewardPending);
        } else if (requestCode == REQUEST_ADD_MEDIA && resultCode == Activity.RESULT_OK && data != null
                && data.hasExtra(EXTRA_PROJECT)) {
            // The picker returns the project it saved, which is loaded again. onProjectLoaded
            // restarts the page if its orientation changed.
            projectInfo = data.getParcelableExtra(EXTRA_PROJECT);
            loadProject();
        }
    }

    @Override
    protected void onPause() {
        // The controller is null if the project never loaded.
        if (controller != null) {
            controller.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (controller != null) {
            // Releases the player only when one was created.
            controller.release();
        }
        super.onDestroy();
    }

    // =============================================================================================
    // PanelHost: player, seeking, touches
    // =============================================================================================

    @Override
    public ZoomTouchListener getZoomController() {
        return controller.zoomTouchListener;
    }

    @Override
    public TextHint getHint() {
        return controller.textHint;
    }

    @Override
    public void bindSwitcher(SwitcherController switcher) {
        // Hands the panel's timeline switcher to the controller; null goes back to the default
        // one.
        controller.setTimeline(switcher);
        if (switcher == null) {
            // The default switcher scrubs through previewTouch, which lets the panels see the
            // touches first.
            playSwitcher.switcher.setOnTouchListener(previewTouch);
        }
    }

    @Override
    public SwitcherCallbacks getSwitcherCallbacks() {
        return controller.playbackListener;
    }

    @Override
    public void addTouchListener(View.OnTouchListener listener) {
        touchListeners.add(listener);
    }

    @Override
    public void removeTouchListener(View.OnTouchListener listener) {
        touchListeners.remove(listener);
    }

    @Override
    public View getTouchView() {
        return playSwitcher.switcher;
    }

    @Override
    public View getView() {
        // The activity's content root.
        return findViewById(android.R.id.content);
    }

    @Override
    public void setPreviewTouchListener(View.OnTouchListener listener) {
        previewTouchListener = listener;
    }

    public void setTimelineTouchListener(View.OnTouchListener listener) {
        timelineTouchListener = listener;
    }

    @Override
    public void setProgressListener(ProgressListener listener) {
        controller.listener = listener;
    }

    @Override
    public void addPanelListener(PanelListener listener) {
        // Replaces any listener set before.
        panelListener = listener;
    }

    @Override
    public void onSelected(EditorRefreshListener listener) {
        controller.refreshListener = listener;
    }

    @Override
    public long getCurrentPosition() {
        return controller.getCurrentPosition();
    }

    /**
     * Reads the same player position as getCurrentPosition.
     */
    public long getPlaybackPositionUs() {
        return controller.getCurrentPosition();
    }

    @Override
    public long getDuration() {
        return controller.getDuration();
    }

    @Override
    public long getStartPosition() {
        return controller.getStartPosition();
    }

    @Override
    public void play() {
        controller.play();
    }

    @Override
    public void pause() {
        controller.pause();
    }

    @Override
    public void onSeekStart() {
        controller.seekListener.onSeekStart();
    }

    @Override
    public void onSeekProgress(long time) {
        controller.seekListener.onSeekProgress(time);
    }

    @Override
    public void onSeekStop(long time) {
        controller.seekListener.onSeekStop(time);
    }

    @Override
    public void onScrubStart() {
        controller.seekListener.onScrubStart();
    }

    @Override
    public void onScrub(long time) {
        controller.seekListener.onScrub(time);
    }

    @Override
    public void onSeekTo(long time) {
        controller.seekListener.onSeekTo(time);
    }

    // =============================================================================================
    // PanelHost: the selected clip
    // =============================================================================================

    /** A copy of the selected clip, which the panel may change freely. */
    @Override
    public VideoClip getClip() {
        // A copy, so the panel's edits touch the project only through setClip.
        return selectedClip().copy();
    }

    @Override
    public ProjectEditor getMediaSource() {
        return project;
    }

    /** Previews one clip alone; a time below 0 keeps the player's position. */
    @Override
    public void seekClip(VideoClip clip, long time) {
        previewClip(clip, time < 0L ? controller.getCurrentPosition() : time);
    }

    /**
     * Applies an edited clip to the selected entry (keeping its transitions, with the rotation
     * the trim panel gave it), moves the clips after it to its new length, and goes back to the
     * main panel.
     */
    @Override
    public void setClip(VideoClip clip) {
        TimelineEntry entry = selectedEntry();
        VideoClip old = (VideoClip) entry.clip;
        // The panel's clip takes over the old clip's transitions, so trimming does not drop them.
        clip.inTransition = old.inTransition;
        clip.outTransition = old.outTransition;
        entry.clip = clip;
        // Keeps the rotation the clip panel left in workingRotate.
        entry.setUserRotate(workingRotate);
        // The entry's end follows the new length. For example, a begin of 4 s with a new 3 s clip
        // ends at 7 s.
        entry.endUs = entry.beginUs + clip.getDuration();
        ClipUtils.alignTextClips(project);
        ClipUtils.trimOverlayLayer(project);
        // Returns the main panel to the start of the edited clip.
        returnPositionUs = entry.beginUs;
        // Committed after all layers are adjusted, so the applied copy includes them.
        commit(entry);
        showMainPanel();
    }

    @Override
    public void show() {
        // Drops the panel's edits by restoring the applied project, then returns to the main
        // panel.
        ClipUtils.copyFrom(project, committed);
        showMainPanel();
    }

    @Override
    public void prepare() {
        // Keeps the panel's edits: copies them into the applied project and returns to the main
        // panel.
        commit(null);
        showMainPanel();
    }

    public void applyChanges() {
        commit(null);
        showMainPanel();
    }

    @Override
    public void onDismiss() {
        // Reloads the whole movie at the player's current position.
        reloadMovie(controller.getCurrentPosition());
    }

    // =============================================================================================
    // Clip panels: trim, Ken Burns, colour
    // =============================================================================================

    @Override
    public void setZoomCallback(ZoomTouchListener.ZoomCallback callback) {
        zoomCallback = callback;
        // The controller's zoom listener gets the same callback; a still frame is shown only once
        // a callback is set.
        controller.zoomTouchListener.listener = callback;
        applyZoomView();
        if (callback != null) {
            showSelectedFrame();
        }
    }

    @Override
    public ProjectState getClipState() {
        TimelineEntry entry = selectedEntry();
        VideoClip clip = selectedClip();
        ProjectState state = new ProjectState();
        state.media = clip.roi == null ? null : clip.roi.copy();
        // Both fields take the clip position recorded when the panel opened.
        state.timestamp = panelStartUs;
        state.duration = panelStartUs;
        // Set when the clip has time shifts.
        state.hasAeConflict = clip.hasTimeShifts();
        // Titles and stickers over or after the clip move when its length changes.
        for (int layer : new int[]{1, 3}) {
            for (int i = 0; i < project.getClipCount(layer); i++) {
                // Layers 1 and 3 are the layers the title and sticker previews insert into. Any
                // entry ending after the clip's start sets the flag.
                if (project.getClipAt(layer, i).endUs > entry.beginUs) {
                    state.hasTitleConflict = true;
                }
            }
        }
        return state;
    }

    /** Rotates the clip under edit by 90 degrees clockwise. */
    @Override
    public void updateClipState(ProjectState newState) {
        // workingRotate holds degrees plus a flip of 0 or 2. Every multiple of 90 ends in 0, so %
        // 10 == 2 detects the flip. For example, 272 gives flip 2, then (270+90) % 360 = 0, plus 2
        // gives 2.
        int flip = workingRotate % 10 == 2 ? 2 : 0;
        workingRotate = (workingRotate - flip + 90) % 360 + flip;
        reloadClipPreview();
    }

    /** Mirrors the clip under edit. */
    @Override
    public void setClipState(ProjectState newState) {
        // Toggles the flip part alone. For example, 90 becomes 92, and 92 becomes 90.
        workingRotate = workingRotate % 10 == 2 ? workingRotate - 2 : workingRotate + 2;
        reloadClipPreview();
    }

    @Override
    public void prepareUpdate() {
        controller.pause();
        // Clears the overlay image.
        controller.overlayImage.setImageDrawable(null);
    }

    /** The trim panel's source preview again, turned as it is now, with its frame. */
    private void reloadClipPreview() {
        VideoClip clip = selectedClip();
        VideoClip source = clip.copy();
        source.clearTransitions();
        source.timeShifts.clear();
        source.inTimeUs = 0L;
        // The same whole-source clip as the trim panel's preview (10 s for a picture), resumed at
        // the player's current position.
        source.outTimeUs = clip.isPicture() ? 10000000L : clip.originalDurationUs;
        previewClip(source, controller.getCurrentPosition());
        showSelectedFrame();
    }

    @Override
    public void setPreviewListener(ThumbnailCache.ThumbnailListener listener) {
        controller.thumbnailListener = listener;
    }

    @Override
    public void onProgress(long position, long duration) {
        // Stores a range on the controller and turns it on; reloadMovie and onComplete turn it
        // off.
        controller.trimState.startTime = position;
        controller.trimState.endTime = duration;
        controller.trimState.active = true;
    }

    @Override
    public void onComplete() {
        controller.trimState.active = false;
    }

    @Override
    public ItemState getKenBurnsState() {
        ItemState state = new ItemState();
        VideoClip clip = selectedClip();
        // Only the region of interest is copied; null stays null.
        state.item = clip.roi == null ? null : clip.roi.copy();
        return state;
    }

    @Override
    public boolean isPortrait() {
        return !projectSettings.isLandscape();
    }

    @Override
    public void onAdjustChanged(VideoClip clip) {
        // -1 keeps the player where it is while the adjusted clip reloads.
        seekClip(clip, -1L);
    }

    @Override
    public void prepareEditor() {
        controller.pause();
    }

    // =============================================================================================
    // Audio
    // =============================================================================================

    /**
     * The sound settings of the project. AudioPanel shows its two switches as the negation of
     * videoOn and bgmOn, so these two flags hold whether that sound is off.
     */
    @Override
    public AudioPanel.AudioParams getAudioParams() {
        // The selected entry stands in for the whole video track, since onSelected writes the same
        // mute and volume to every clip.
        TimelineEntry first = project.getClipCount(0) > 0 ? selectedEntry() : null;
        // Layer 2 holds the music; its first entry is null-checked, and an entry that is not a
        // MusicClip counts as no song.
        TimelineEntry music = project.getClipAt(2, 0);
        MusicClip track = music != null && music.clip instanceof MusicClip ? ((MusicClip) music.clip).copy() : null;
        // No song counts as music switched off; missing entries default to volume 1. A fade flag
        // is set when its duration is above 0.
        return new AudioPanel.AudioParams(track,
                first != null && first.mute,
                track == null || music.mute,
                first != null ? first.volume : 1f,
                music != null ? music.volume : 1f,
                music != null && music.fadeInDurationUs > 0L,
                music != null && music.fadeOutDurationUs > 0L);
    }

    @Override
    public void onSelected(AudioPanel.AudioParams params) {
        // Every clip gets the same mute state and volume.
        for (int i = 0; i < project.getClipCount(0); i++) {
            TimelineEntry entry = project.getClipAt(0, i);
            entry.mute = params.videoOn;
            entry.setVolume(params.videoVolume);
        }
        // The music layer is rebuilt from scratch, leaving at most one song, which starts at 0 and
        // spans its own length.
        project.clearTrack(2);
        if (params.audioTrack != null) {
            // A song switched off stays, muted, so that it can be switched on again.
            TimelineEntry music = new TimelineEntry();
            music.clip = params.audioTrack.copy();
            music.beginUs = 0L;
            music.endUs = params.audioTrack.getDuration();
            music.mute = params.bgmOn;
            music.setVolume(params.bgmVolume);
            music.fadeInDurationUs = params.fadeInDurationUs;
            music.fadeOutDurationUs = params.fadeOutDurationUs;
            project.insertClip(2, 0, music);
        }
        // Committed so the applied copy has the new sound.
        commit(null);
        showMainPanel();
    }

    // =============================================================================================
    // Titles and stickers
    // =============================================================================================

    @Override
    public void prepareTimeline() {
        // Reloads the full movie at the position where the main panel was left.
        reloadMovie(returnPositionUs);
    }

    /**
     * The latest end a title starting at unit may have: the start of the next title, or the end
     * of the clips.
     */
    @Override
    public long computeInsertTime(TimelineEntry unit, List<TimelineEntry> effectUnits) {
        long endUs = project.getTrackDuration(0);
        for (TimelineEntry other : effectUnits) {
            // Only other entries that begin at or after this one's end count. For example, a title
            // ending at 3 s with others at 5 s and 8 s and 20 s of clips gives 5 s.
            if (other != unit && other.beginUs >= unit.endUs && other.beginUs < endUs) {
                endUs = other.beginUs;
            }
        }
        return endUs;
    }

    @Override
    public long getTotalDuration() {
        // The length of the clip track.
        return project.getTrackDuration(0);
    }

    @Override
    public void setGestureListener(GestureDetector detector) {
        controller.gestureDetector = detector;
    }

    /** Plays a title of the library over the movie at the current position. */
    @Override
    public void onSelected(BaseEffect effect) {
        long positionUs = controller.getCurrentPosition();
        // A title lasting the effect's duration, starting at the current position.
        TextClip clip = new TextClip(effect.getEffect().copy());
        clip.inTimeUs = 0L;
        clip.outTimeUs = effect.duration;
        TimelineEntry entry = new TimelineEntry();
        entry.clip = clip;
        entry.beginUs = positionUs;
        entry.endUs = positionUs + effect.duration;
        // Layer 1 takes the title for the preview only; the project is not changed.
        previewWith(1, entry, positionUs);
    }

    public EditHistory getEditHistory() {
        return editHistory;
    }

    public void notifyChanged() {
        // Records an edit so back saves it, then reloads at the current position. The applied copy
        // is not updated here.
        editHistory.record(EditHistory.CHANGED, null);
        reloadMovie(controller.getCurrentPosition());
    }

    @Override
    public ResizerView getResizerView() {
        // Looked up on each call.
        return (ResizerView) findViewById(R.id.editorResizerView);
    }

    @Override
    public void markStickerChanged() {
        // Same as notifyChanged: records an edit and reloads at the current position, without
        // touching the applied copy.
        editHistory.record(EditHistory.CHANGED, null);
        reloadMovie(controller.getCurrentPosition());
    }

    /** Plays a sticker of the library over the movie at its place. */
    @Override
    public void previewSticker(TimelineEntry entry) {
        // Passes a copy into layer 3, starting at the sticker's own begin time.
        previewWith(3, entry.copy(), entry.beginUs);
    }

    public void onSelectionCleared() {
        // Reloads the movie at the current position.
        reloadMovie(controller.getCurrentPosition());
    }

    public void onClipSelected() {
        // Pauses the player.
        controller.pause();
    }
}
