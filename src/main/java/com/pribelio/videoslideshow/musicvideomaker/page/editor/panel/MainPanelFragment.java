/*
 * Drives the editor's main panel: a bar of buttons that each open a sub-panel, a movie seek bar
 * kept in step with playback, and a transition picker that takes the bar's place while open. The
 * host is cast from the base class's listener in onAttach and supplies the duration, the position,
 * the transition toolbar and the preview touch hook. Clicking a bar button attaches the matching
 * panel and records it in PanelSeenState, which also decides the "new" badges drawn in
 * onViewCreated. showTransitionPanel disables and hides the bar, and the bar's enabled flag then
 * serves as the picker's open state for the preview touch listener and the toolbar. Picking an
 * entry or touching the preview while the picker is open calls hideTransitionPanel, which restores
 * the bar.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.BaseEditorFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.ProgressListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.SeekBarProgressListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.ProgressSeekListener;
import com.pribelio.videoslideshow.musicvideomaker.page.overlay.AutoHideOverlay;
import com.pribelio.videoslideshow.musicvideomaker.page.samples.BaseSampleList;
import com.pribelio.videoslideshow.musicvideomaker.page.samples.SampleListAdapter;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transition;
import com.pribelio.videoslideshow.musicvideomaker.util.Analytics;
import com.pribelio.videoslideshow.musicvideomaker.util.AnalyticsEvent;
import com.pribelio.videoslideshow.musicvideomaker.util.AnalyticsParam;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * PlaybackListener lets playback start and stop swap the action and Ken Burns buttons,
 * PlaybackListener2 lets callers reset or rebuild the movie seek bar, and TransitionPanelHost
 * exposes the transition picker.
 */
public final class MainPanelFragment extends BaseEditorFragment implements PlaybackListener, PlaybackListener2, TransitionPanelHost {

    /**
     * Set in onAttach and cleared in onDetach; the methods that use it dereference it without a
     * null check, so they assume the fragment is attached.
     */
    private MainPanelCallbacks host;

    ViewGroup bottomBar;
    /**
     * Movie length last read from the host by setupMovieUi; the seek listener's position/total
     * label shows it.
     */
    long duration;

    private BaseSampleList transitionAdapter;
    private TransitionPickListener panelListener;












    /**
     * progressSeekBar, durationText and playbackController are never assigned in this class, and
     * every use of them checks for null first.
     */
    public SeekBar progressSeekBar;
    public TextView durationText;
    public AutoHideOverlay playbackController;
    /**
     * Rebuilt on each setupMovieUi call and attached to movieSeekBar there.
     */
    public ProgressSeekListener seekListener;





    /**
     * Rebuilt on each setupMovieUi call; getProgressListener returns whichever instance is
     * current.
     */
    private SeekBarProgressListener timelineController;


    /**
     * Reads and writes the per-panel stored versions that decide the "new" badges.
     */
    private PanelSeenState panelState = new PanelSeenState();


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast fails with ClassCastException unless the base class's listener implements
        // MainPanelCallbacks, the type getListenerClass names.
        host = (MainPanelCallbacks) listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the reference so the fragment no longer holds the activity after detach.
        host = null;
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_editor_main_panel;
    }

    @Override
    protected int getPanelTitleRes() {
        return R.string.panel_main_toolbar_title;
    }

    @Override
    protected Class<MainPanelCallbacks> getListenerClass() {
        return MainPanelCallbacks.class;
    }

    @Override
    protected int getMenuRes() {
        return R.menu.editor_main_panel;
    }

    @Override
    protected int getPanelId() {
        return R.layout.editor_main_subpanel;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the produce item is consumed; returning false for any other item leaves it to other
        // handlers.
        boolean hit;
        switch (item.getItemId()) {
            case R.id.editorMenuProduce:
                host.produceMovie();
                hit = true;
                break;
            default:
                hit = false;
        }
        return hit;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        bottomBar = (ViewGroup) view.findViewById(R.id.mainPanelBottomBar);
        // Each child of the bar is a panel button: it gets the shared click listener and its badge
        // is set from PanelSeenState.
        for (int i = 0; i < bottomBar.getChildCount(); ++i) {

            View panelView = bottomBar.getChildAt(i);
            panelView.setOnClickListener(panelClickListener);

            // Children with unlisted ids, such as the sticker button, stay NOTHING, whose
            // isNewBadge is false, so their badge is hidden.
            PanelSeenState.PanelType type = PanelSeenState.PanelType.NOTHING;
            switch (panelView.getId()) {
                case R.id.mainPanelAxButton:
                    type = PanelSeenState.PanelType.ACTION;
                    break;
                case R.id.mainPanelCaButton:
                    type = PanelSeenState.PanelType.COLOR;
                    break;
                case R.id.mainPanelAudioButton:
                    type = PanelSeenState.PanelType.AUDIO;
                    break;
                case R.id.mainPanelKenBurnButton:
                    type = PanelSeenState.PanelType.KEN_BURNS;
                    break;
                case R.id.mainPanelTitleButton:
                    type = PanelSeenState.PanelType.TITLE;
                    break;
                case R.id.mainPanelTrimButton:
                    type = PanelSeenState.PanelType.TRIM;
                    break;
                default:
                    break;
            }
            // The "new" badge shows until the stored version reaches the panel's version. When
            // nothing has been stored yet, currentVersion - 1 is read. TITLE (version 2) then
            // reads 1, so its badge shows until a click stores 2.
            boolean hasNew = panelState.hasNew(type);
            // Each button must contain a view with id mainPanelNew, or findViewById returns null
            // and this call throws.
            panelView.findViewById(R.id.mainPanelNew).setVisibility(hasNew ? View.VISIBLE : View.GONE);
        }

        // screenWidth holds the width of one button, the screen width divided by 5.5; a 1080 px
        // screen gives 196.36, cut to 196 px by the int cast below.
        float screenWidth = DeviceUtils.getScreenWidth() / buttonWidthDivisor;
        for (int i = 0; i < bottomBar.getChildCount(); ++i) {
            View panelView = bottomBar.getChildAt(i);
            ViewGroup.LayoutParams layoutParams = panelView.getLayoutParams();
            layoutParams.width = (int) (screenWidth);
            panelView.setLayoutParams(layoutParams);
        }

        // The toolbar starts hidden; showTransitionPanel and updateTransitionVisibility make it
        // visible while the picker is open.
        View transitionContainer = host.getTransitionToolbar();
        transitionContainer.setVisibility(View.GONE);
        transitionDurationView = transitionContainer.findViewById(R.id.mainTransitionDuration);
        transitionDurationView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // durationDialogData is the object built by the latest showTransitionPanel call,
                // and this button is enabled only when that call had a non-null transition.
                DialogHelper.LayoutDialog dialog =
                        new DialogHelper.LayoutDialog(getActivity(),
                                R.layout.view_transition_duration_dialog,
                                durationDialogData);
                dialog.show();
            }
        });

        transitionPanel = view.findViewById(R.id.mainPanelTransitionPanel);
        transitionPanel.setContentDescription("[AID]Edit_TransitionPanel");

        // Choosing an entry forwards it to the listener passed to showTransitionPanel, if one is
        // set, then closes the picker.
        transitionAdapter = new BaseSampleList((RecyclerView) view.findViewById(R.id.mainPanelTransitions)) {
            @Override
            public void onItemSelected(int position, SampleListAdapter.TransitionItem item) {
                if (panelListener != null) {
                    panelListener.onItemSelected(position, item);
                }
                hideTransitionPanel();
            }
        };

        movieSeekBar = (SeekBar) view.findViewById(R.id.mainPanelMovieSeekBar);
        movieCurPosition = (TextView) view.findViewById(R.id.mainPanelMovieCurPosition);
        movieTotalDuration = (TextView) view.findViewById(R.id.mainPanelMovieTotalDuration);
        // Must run after the three movie views above are found, because setupMovieUi writes to
        // them.
        setupMovieUi();

        // onPanelShown clears this hook again.
        host.setPreviewTouchListener(bottomBarTouchListener);
    }

    public SeekBar movieSeekBar;
    public TextView movieCurPosition;
    public TextView movieTotalDuration;

    /**
     * Movie time covered by one seek bar step once the movie is long enough for the step count to
     * exceed minProgress.
     */
    private final long durationStep = 1000L * 100L;
    /**
     * Lower bound on the seek bar's max, so short movies still get 1000 steps.
     */
    private final int minProgress = 1000;

    /**
     * A preview touch while the bar is disabled, which is while the picker is open, closes the
     * picker; returning false leaves the touch to be handled as usual.
     */
    private View.OnTouchListener bottomBarTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (!bottomBar.isEnabled()) {
                hideTransitionPanel();
            }
            return false;
        }
    };

    @Override
    protected void onPanelShown() {
        // Removes the preview hook registered in onViewCreated.
        host.setPreviewTouchListener(null);
    }

    public void updateTransitionVisibility() {
        // The toolbar shows exactly when the bar is disabled, which is while showTransitionPanel
        // has the picker open.
        host.getTransitionToolbar().setVisibility(isBottomBarEnabled() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads duration and position from the host on every resume.
        setupMovieUi();
        updateTransitionVisibility();
    }

    @Override
    public void resetSeekBar() {
        movieSeekBar.setProgress(0);
    }

    @Override
    public void refreshMovieUi() {
        setupMovieUi();
    }

    private void setupMovieUi() {
        // Duration and position are sampled once here; later changes need another call through
        // onResume or refreshMovieUi.
        duration = host.getDuration();
        long playTime = host.getCurrentPosition();

        movieCurPosition.setText(formatSeconds(playTime));
        movieTotalDuration.setText(formatSeconds(duration));

        // Each update first runs the base class handling for movieSeekBar, then copies the
        // resulting progress field onto progressSeekBar when one is set, so both bars show the
        // same value.
        timelineController = new SeekBarProgressListener(movieSeekBar) {
            @Override
            public void onPlaybackUpdate(long playTime, long duration) {
                super.onPlaybackUpdate(playTime, duration);
                syncProgressSeekBar();
            }

            @Override
            public void onSeekTo(long playTime, long duration) {
                super.onSeekTo(playTime, duration);
                syncProgressSeekBar();
            }

            @Override
            public void onProgressChanged(long progress, long duration) {
                super.onProgressChanged(progress, duration);
                syncProgressSeekBar();
            }

            private void syncProgressSeekBar() {
                if (progressSeekBar != null) {
                    progressSeekBar.setProgress(this.progress);
                }
            }
        };

        // The seek listener is built with the duration read above, so it is remade on each call;
        // it updates the position label and, when set, the position/total label.
        seekListener = new ProgressSeekListener(host, duration) {
            @Override
            public void onProgressChanged(SeekBar seekBar, int seekValue, boolean seekByUser) {
                super.onProgressChanged(seekBar, seekValue, seekByUser);
                movieCurPosition.setText(formatSeconds(progressTime));
                if (durationText != null) {
                    durationText.setText(formatSeconds(progressTime) + "/" + formatSeconds(MainPanelFragment.this.duration));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                super.onStartTrackingTouch(seekBar);
                // The overlay stays shown while the user drags.
                if (playbackController != null) {
                    playbackController.show();
                }
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                super.onStopTrackingTouch(seekBar);
                if (playbackController != null) {
                    // On release the overlay is shown again and a hide is scheduled.
                    playbackController.show().scheduleHide();
                }
            }
        };
        movieSeekBar.setOnSeekBarChangeListener(seekListener);
        // Example: a duration of 300,000,000 gives 3000 steps, while 60,000,000 gives 600, which
        // is raised to minProgress, 1000.
        int maxProgress = (int) Math.max(duration / durationStep, minProgress);
        movieSeekBar.setMax(maxProgress);
        // The position maps proportionally onto the steps: 150,000,000 of 300,000,000 gives
        // round(0.5 * 3000) = 1500. A zero duration with a zero position gives 0/0 = NaN, which
        // Math.round turns into 0.
        movieSeekBar.setProgress(Math.round((float) playTime / (float) duration * maxProgress));
    }

    @Override
    protected ProgressListener getProgressListener() {
        // Returns the controller built by the most recent setupMovieUi call.
        return timelineController;
    }

    @Override
    public void onPlaybackStart() {
        // Playback swaps the Ken Burns button out for the action button; the visibility check
        // keeps repeated start calls from replaying the animation.
        final View ax = bottomBar.findViewById(R.id.mainPanelAxButton);
        final View kb = bottomBar.findViewById(R.id.mainPanelKenBurnButton);

        if (ax.getVisibility() != View.VISIBLE) {
            kb.setVisibility(View.GONE);
            ax.setVisibility(View.VISIBLE);
            ax.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_up));
        }
    }

    @Override
    public void onPlaybackStop() {
        final View ax = bottomBar.findViewById(R.id.mainPanelAxButton);
        final View kb = bottomBar.findViewById(R.id.mainPanelKenBurnButton);

        // The reverse swap when playback stops, again animated only when the Ken Burns button was
        // not already visible.
        if (kb.getVisibility() != View.VISIBLE) {
            ax.setVisibility(View.GONE);
            kb.setVisibility(View.VISIBLE);
            kb.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_up));
        }
    }

    @Override
    public boolean isBottomBarEnabled() {
        // The bar's enabled flag doubles as the picker's open state: showTransitionPanel clears it
        // and hideTransitionPanel sets it.
        return bottomBar.isEnabled();
    }

    /**
     * Backs the transition duration dialog: it shows the transition's length and writes the chosen
     * length back to the Transition when a drag ends.
     */
    final class DurationDialogListener implements DialogHelper.LayoutDialog.ViewInflatedListener {
        final private long totalDuration;
        final private long minStep = 1000L;
        final private long maxStep = 1000L * 1000L;
        /**
         * The dialog's own label, separate from the fragment's durationText field.
         */
        TextView durationText;
        private SeekBar durationSeekBar;

        /**
         * The transition being edited; its durationUs is changed in place and then reported to
         * panelListener.
         */
        final Transition duration;

        private DurationDialogListener(long totalDuration, Transition duration) {
            this.totalDuration = totalDuration;
            this.duration = duration;
        }

        @Override
        public void onViewReady(View dialogView, android.support.v7.app.AlertDialog dialog) {
            durationText = (TextView) dialogView.findViewById(R.id.settingDialogTxDurationText);
            durationSeekBar = (SeekBar) dialogView.findViewById(R.id.settingDialogTxDurationSeekBar);

            durationText.setText(formatDuration(duration.durationUs));
            // Both conversions use 0.1 s steps offset by one: a 2,000,000 µs total gives max 19,
            // and a 500,000 µs transition gives progress 4.
            durationSeekBar.setMax((int) (totalDuration / 100000L - 1L));
            durationSeekBar.setProgress((int) (duration.durationUs / 100000L - 1L));
            durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                    // Dragging only updates the label; the Transition is not changed until the
                    // drag ends.
                    durationText.setText(formatDuration(progressToDuration(progress)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Progress 4 becomes 500,000 µs, then panelListener is told about the changed
                    // transition.
                    duration.durationUs = progressToDuration(seekBar.getProgress());
                    panelListener.onTransitionChanged(duration);
                }

                // Each progress step is 0.1 s, and progress 0 stands for 0.1 s.
                private long progressToDuration(int progress) {
                    return 100000L * (1L + (long) progress);
                }
            });
        }

        String formatDuration(long duration) {
            // Locale.US keeps a dot as the decimal separator; 1,500,000 µs prints as "1.5".
            return String.format(Locale.US, "%.1f", duration * 1D / 1E6);
        }
    }

    /**
     * Replaced on every showTransitionPanel call with the duration and transition given there.
     */
    DurationDialogListener durationDialogData;
    /**
     * The toolbar's duration button, enabled only while the shown transition is non-null.
     */
    private View transitionDurationView;

    /**
     * Opens the panel for the clicked button, saves its current version as seen, and
     * logs the click. The sticker button is logged as "main_panel".
     */
    private View.OnClickListener panelClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int viewId = v.getId();
            PanelSeenState.PanelType type = PanelSeenState.PanelType.NOTHING;
            String panelName = "main_panel";
            switch (viewId) {
                case R.id.mainPanelAudioButton:
                    panelName = "audio_panel";
                    attachPanel(new AudioPanel());
                    type = PanelSeenState.PanelType.AUDIO;
                    break;
                case R.id.mainPanelKenBurnButton:
                    panelName = "ken_burns_panel";
                    attachPanel(new KenBurnsFragment());
                    type = PanelSeenState.PanelType.KEN_BURNS;
                    break;
                case R.id.mainPanelAxButton:
                    panelName = "action_panel";
                    attachPanel(new ClipEditorPanel());
                    type = PanelSeenState.PanelType.ACTION;
                    break;
                case R.id.mainPanelCaButton:
                    panelName = "color_panel";
                    attachPanel(new ColorAdjustPanel());
                    type = PanelSeenState.PanelType.COLOR;
                    break;
                case R.id.mainPanelTitleButton:
                    panelName = "title_panel";
                    attachPanel(new TitleEditorPanel());
                    type = PanelSeenState.PanelType.TITLE;
                    break;
                case R.id.mainPanelTrimButton:
                    panelName = "trim_panel";
                    attachPanel(new TrimPanel());
                    type = PanelSeenState.PanelType.TRIM;
                    break;
                case R.id.mainPanelStickerButton:
                    attachPanel(new StickerEditorPanel());
                    break;
                default:
                    break;
            }
            // Stores the panel's current version so its badge is hidden the next time
            // onViewCreated runs; the sticker button passes NOTHING.
            panelState.markSeen(type);

            // A fresh map per click carries only the panel name.
            Map<Analytics.ParamKey, String> params = new HashMap<>();
            params.put(AnalyticsParam.PANEL_NAME, panelName);
            Analytics.trackEvent(AnalyticsEvent.PANEL_CLICK, params);
        }
    };
    private View transitionPanel;





    @Override
    public void showTransitionPanel(long duration, Transition transition, TransitionPickListener listener) {
        BaseSampleList list = transitionAdapter;
        int selected;
        // In multi-select mode the adapter's current index is kept and not overwritten.
        if (list.adapter.multiSelect) {
            selected = list.adapter.currentIndex;
        } else {
            SampleListAdapter adapter = list.adapter;
            if (transition == null) {
                // With no transition, the first entry is chosen.
                selected = 0;
            } else {
                // Find the list entry whose effect matches the given transition; entry 0 is skipped.
                selected = -1;
                // The loop stops at the first entry whose resourceName equals the transition's,
                // with two nulls counting as equal; if none matches, -1 goes on to
                // setSelectedIndex and the scroll below.
                for (int i = 1; i < adapter.items.length && selected < 0; i++) {
                    Transition itemTransition = adapter.items[i].transition;
                    String id = transition.effect.resourceName;
                    String itemId = itemTransition.effect.resourceName;
                    if (id == null ? itemId == null : id.equals(itemId)) {
                        selected = i;
                    }
                }
            }
            adapter.setSelectedIndex(selected);
        }
        // Scroll so that the selected item sits in the middle of the screen.
        int offset = (int) (DeviceUtils.getScreenWidth() - App.getAppResources().getDimension(R.dimen.t73dp)) / 2;
        // With a 1080 px screen and a 220 px item dimension the offset is (1080 - 220) / 2 = 430
        // px.
        list.layoutManager.scrollToPositionWithOffset(selected, offset);
        // The listener and dialog data are replaced even when the panel is already open, so a
        // second call points it at the new transition.
        panelListener = listener;
        durationDialogData = new DurationDialogListener(duration, transition);
        transitionDurationView.setEnabled(transition != null);

        // Only a call made while the panel is hidden animates it in; the bar goes INVISIBLE so it
        // keeps its space, and disabling it makes the preview touch listener close the picker on
        // the next touch.
        if (transitionPanel.getVisibility() != View.VISIBLE) {
            bottomBar.setEnabled(false);
            bottomBar.setVisibility(View.INVISIBLE);
            transitionPanel.setVisibility(View.VISIBLE);
            transitionPanel.bringToFront();
            transitionPanel.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_up));
            host.getTransitionToolbar().setVisibility(View.VISIBLE);
            host.getTransitionToolbar().startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_up));
        }
    }

    @Override
    public void hideTransitionPanel() {
        SampleListAdapter adapter = transitionAdapter.adapter;
        // Selection state is cleared on every call, even when the panel is already hidden.
        adapter.multiSelect = false;
        adapter.selectedItems.clear();
        // Mirrors showTransitionPanel: re-enabling the bar marks the picker closed for
        // isBottomBarEnabled and the preview touch listener.
        if (transitionPanel.getVisibility() != View.GONE) {
            bottomBar.setEnabled(true);
            bottomBar.setVisibility(View.VISIBLE);
            transitionPanel.setVisibility(View.GONE);
            transitionPanel.startAnimation(
                    AnimationUtils.loadAnimation(getContext(), R.anim.move_down));
            host.getTransitionToolbar().setVisibility(View.GONE);
            host.getTransitionToolbar().startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.move_down));
        }
    }


    /**
     * Callbacks the hosting activity must provide; onAttach casts the base class's listener to
     * this type.
     */
    public interface MainPanelCallbacks extends BaseEditorFragment.PanelHost {
        /**
         * Called when the menu's produce item is chosen.
         */
        void produceMovie();

        /**
         * The activity's bar with the transition duration button (mainTransitionDuration).
         */
        View getTransitionToolbar();

        /**
         * Gets the touches of the preview before scrubbing does; null removes it.
         */
        void setPreviewTouchListener(View.OnTouchListener listener);
    }

    /**
     * Five and a half buttons span the screen width; read in onViewCreated.
     */
    private final float buttonWidthDivisor = 5.5F;
}
