/*
 * Edits one time shift (ClipTiming) on the host's clip: a sub-range played at another speed,
 * repeated, or reversed. onViewCreated takes the clip from the host as `layer`, which is the clip
 * being edited, and builds `clip` with no time shifts as the fixed reference for range times.
 * Every control writes into layer's first time shift through updateState and redraws through
 * refreshViews. Player and timeline refreshes are posted to a main-thread Handler. When the shift
 * needs a reversed video that has no path yet, startReverse binds VideoConverterService and
 * onReverseEnd takes the first ending, guarded by `busy`. Apply returns `layer` to the host, and
 * if it must start a reverse first, pendingApply delays the handover until that reverse ends.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.service.ConvertCallback;
import com.torletro.service.ConverterAidl;
import com.torletro.service.VideoConverterService;
import com.torletro.service.util.ConvertParams;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.BaseEditorFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.HelpScreen;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipTiming;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.widget.ClipThumbnailHostView;

import java.io.File;
import java.util.Locale;

/**
 * The action panel: one range of a video clip played at another speed, repeated (each play but
 * the last followed by a reversed one, if asked), or reversed, kept as the clip's time shift
 * (ClipTiming). The reversed video of a range is written by VideoConverterService, which the
 * panel binds while it runs, with its progress shown and a cancel. Apply hands the clip back to
 * the host.
 */
public final class ClipEditorPanel extends BaseEditorFragment {
    /**
     * speedSeekBar progress indexes this array. DEFAULT_SPEED is an index, not a factor: progress
     * 1 selects 0.5. 1.0 is not listed, so a stored speed of 1.0 finds no match and the bar stays
     * at the default.
     */
    private static final double[] SPEEDS = {0.25, 0.5, 0.75, 1.5, 2.0, 3.0, 4.0};
    private static final int DEFAULT_SPEED = 1;
    /**
     * playsSeekBar progress 0..3 maps to MIN_PLAYS + progress, which gives 2..5 plays.
     */
    private static final int MIN_PLAYS = 2;
    private static final int MAX_PLAYS = 5;
    /** The range bars move in steps of 0.1 s; a range lasts 1 s at least. */
    private static final long STEP_US = 100000L;
    private static final long MIN_RANGE_US = 1000000L;
    /**
     * The mode values are also indices into `tabs`, which is built in the order speed, repeat,
     * reverse, so selectMode(i) and tabs[i].setSelected(i == mode) line up.
     */
    private static final int SPEED = 0;
    private static final int REPEAT = 1;
    private static final int REVERSE = 2;
    /**
     * cancelReverse passes this code to onReverseEnd, which compares against it to choose between
     * the cancelled and failed toasts.
     */
    private static final int ERROR_CANCELLED = 41218;

    /** The clip as given, without time shifts; its in..out holds the range. */
    VideoClip clip;
    /** The clip under edit: the clip with its time shift, if any. */
    VideoClip layer;
    /** The source length of the clip. */
    long duration;
    /**
     * Read and flipped by ToggleTask when the tab already shown is tapped again.
     */
    boolean expanded = true;
    /** A reverse is being written. */
    boolean busy;
    /**
     * Set when Apply had to start a reverse first. onReverseEnd reads it and clears it, then hands
     * the clip to the host if the reverse succeeded.
     */
    private boolean pendingApply;
    private int mode = SPEED;

    /** The range over the thumbnails; INVISIBLE while the clip has no range. */
    View pendingView;
    View addButton;
    View removeButton;
    private View trackArea;
    private View settings;
    private View speedSettings, repeatSettings, reverseSettings;
    private View[] tabs;
    private TextView rangeText, speedText, playsText;
    private SeekBar rangeStart, rangeEnd, speedSeekBar, playsSeekBar;
    private CheckBox easeIn, easeOut, replayReverse;

    /**
     * Service callbacks arrive off the main thread and are posted here. Clicks also post player
     * and timeline tasks here, so they run after the current handler returns.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ProgressDialog progressDialog;
    private ServiceConnection connection;
    /**
     * Null until the service connects, and again after unbind or disconnect; cancelReverse calls
     * cancel() only when it is set.
     */
    private ConverterAidl converter;

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_editor_action_panel;
    }

    @Override
    protected int getPanelTitleRes() {
        return R.string.panel_ax_toolbar_title;
    }

    @Override
    protected Class<? extends PanelHost> getListenerClass() {
        return PanelHost.class;
    }

    /**
     * Only the first time shift is edited. Every reader calls this instead of caching it, so an
     * add or a remove takes effect at once.
     */
    final ClipTiming timing() {
        return layer.hasTimeShifts() ? layer.timeShifts.get(0) : null;
    }

    /**
     * Null-safe: no time shift means no reverse is needed.
     */
    private static boolean needsReverse(ClipTiming timing) {
        return timing != null && (timing.reverse || timing.replayWithReverse);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        layer = listener.getClip();
        // Transitions are cleared on the edited clip before `clip` is derived from it.
        layer.clearTransitions();
        clip = layer.copy();
        // With its time shifts cleared, `clip` keeps only the clip's own in..out, which is the
        // range all seek bars and margins are measured from.
        clip.timeShifts.clear();
        duration = clip.getDuration();

        trackArea = view.findViewById(R.id.actionPanelTrackArea);
        ClipThumbnailHostView track = (ClipThumbnailHostView) view.findViewById(R.id.actionPanelTrack);
        track.setVideoPath(clip.filePath, clip.isPicture(), clip.orientation);
        track.setInTimeUs(clip.inTimeUs);
        track.setOutTimeUs(clip.outTimeUs);
        pendingView = view.findViewById(R.id.actionPanelRange);
        trackArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a width change moves the range overlay. The update is posted so that it
                // reads trackArea's new width after layout completes.
                if (right - left != oldRight - oldLeft) {
                    handler.post(new TimelineUpdateTask());
                }
            }
        });

        rangeText = (TextView) view.findViewById(R.id.actionPanelRangeText);
        addButton = view.findViewById(R.id.actionPanelAdd);
        removeButton = view.findViewById(R.id.actionPanelRemove);
        addButton.setOnClickListener(new AddClickListener());
        removeButton.setOnClickListener(new RemoveClickListener());
        rangeStart = (SeekBar) view.findViewById(R.id.actionPanelRangeStart);
        rangeEnd = (SeekBar) view.findViewById(R.id.actionPanelRangeEnd);
        // Seek bar maximum in 0.1 s steps, truncated: a duration of 12,340,000 µs gives 123.
        rangeStart.setMax((int) (duration / STEP_US));
        rangeEnd.setMax((int) (duration / STEP_US));
        rangeStart.setOnSeekBarChangeListener(rangeListener);
        rangeEnd.setOnSeekBarChangeListener(rangeListener);

        settings = view.findViewById(R.id.actionPanelSettings);
        speedSettings = view.findViewById(R.id.actionPanelSpeedSettings);
        repeatSettings = view.findViewById(R.id.actionPanelRepeatSettings);
        reverseSettings = view.findViewById(R.id.actionPanelReverseSettings);
        speedText = (TextView) view.findViewById(R.id.actionPanelSpeedText);
        speedSeekBar = (SeekBar) view.findViewById(R.id.actionPanelSpeedSeekBar);
        speedSeekBar.setMax(SPEEDS.length - 1);
        speedSeekBar.setProgress(DEFAULT_SPEED);
        playsText = (TextView) view.findViewById(R.id.actionPanelPlaysText);
        playsSeekBar = (SeekBar) view.findViewById(R.id.actionPanelPlaysSeekBar);
        playsSeekBar.setMax(MAX_PLAYS - MIN_PLAYS);
        easeIn = (CheckBox) view.findViewById(R.id.actionPanelEaseIn);
        easeOut = (CheckBox) view.findViewById(R.id.actionPanelEaseOut);
        replayReverse = (CheckBox) view.findViewById(R.id.actionPanelReplayReverse);

        // The settings show the clip's time shift, when it has one.
        ClipTiming timing = timing();
        if (timing != null) {
            // Mode is read back from the shift: reverse with at most one play is REVERSE, any
            // shift with more than one play is REPEAT (even with reverse set), and anything else
            // is SPEED.
            if (timing.reverse && timing.plays <= 1) {
                mode = REVERSE;
            } else if (timing.plays > 1) {
                mode = REPEAT;
                // Plays above MAX_PLAYS are clamped: 7 plays give progress 3, which shows 5.
                playsSeekBar.setProgress(Math.min(MAX_PLAYS, timing.plays) - MIN_PLAYS);
                replayReverse.setChecked(timing.replayWithReverse);
            } else {
                for (int i = 0; i < SPEEDS.length; i++) {
                    // Exact double match against the table; with no match the bar keeps
                    // DEFAULT_SPEED.
                    if (SPEEDS[i] == timing.speed) {
                        speedSeekBar.setProgress(i);
                    }
                }
                easeIn.setChecked(timing.easeIn);
                easeOut.setChecked(timing.easeOut);
            }
        }
        pendingView.setVisibility(timing != null ? View.VISIBLE : View.INVISIBLE);
        // A range can be added only to a video clip that has none yet; remove works only when one
        // exists.
        addButton.setEnabled(timing == null && clip.isVideo());
        removeButton.setEnabled(timing != null);

        // Listeners are attached after the controls are set from the stored shift, so those
        // setProgress and setChecked calls do not run updateState and rewrite it.
        speedSeekBar.setOnSeekBarChangeListener(settingListener);
        playsSeekBar.setOnSeekBarChangeListener(settingListener);
        easeIn.setOnCheckedChangeListener(checkListener);
        easeOut.setOnCheckedChangeListener(checkListener);
        replayReverse.setOnCheckedChangeListener(checkListener);

        tabs = new View[]{view.findViewById(R.id.actionPanelSpeedTab), view.findViewById(R.id.actionPanelRepeatTab),
                view.findViewById(R.id.actionPanelReverseTab)};
        for (int i = 0; i < tabs.length; i++) {
            final int tabMode = i;
            tabs[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectMode(tabMode);
                }
            });
        }
        // Sets tab selection, visible settings and texts for the mode chosen above.
        refreshViews();
        listener.setHelpScreen(helpScreen());
    }

    private HelpScreen helpScreen() {
        return mode == REPEAT ? HelpScreen.REPEAT : mode == REVERSE ? HelpScreen.REVERSE : HelpScreen.SPEED;
    }

    /**
     * Shows the settings of a kind of effect and gives it to the range. A tap on the tab shown
     * opens or closes the settings.
     */
    final void selectMode(int newMode) {
        // A tap on the tab already selected only toggles the settings area, and the settings are
        // left unchanged.
        if (newMode == mode) {
            handler.post(new ToggleTask());
            return;
        }
        mode = newMode;
        expand();
        listener.setHelpScreen(helpScreen());
        // With a range present, the shift is rewritten for the new kind and previewed; without
        // one, only the view changes.
        if (timing() != null) {
            updateState();
            handler.post(new PlayerUpdateTask());
        }
        refreshViews();
    }

    final void collapse() {
        expanded = false;
        settings.setVisibility(View.GONE);
    }

    final void expand() {
        expanded = true;
        settings.setVisibility(View.VISIBLE);
    }

    /** Gives the settings of the kind shown to the range's time shift. */
    final void updateState() {
        ClipTiming timing = timing();
        if (timing == null) {
            return;
        }
        // Marks the panel as changed, so Apply hands the clip to the host instead of calling
        // show().
        active = true;
        // Every field is rewritten from the current mode, and fields of the other kinds fall back
        // to neutral values. Example: REPEAT with progress 1 and replay checked gives speed 1.0,
        // no easing, plays 3, replayWithReverse true, reverse false. reverseVideoPath is left as
        // it is.
        timing.speed = mode == SPEED ? SPEEDS[speedSeekBar.getProgress()] : 1.0;
        timing.easeIn = mode == SPEED && easeIn.isChecked();
        timing.easeOut = mode == SPEED && easeOut.isChecked();
        timing.plays = mode == REPEAT ? MIN_PLAYS + playsSeekBar.getProgress() : 1;
        timing.replayWithReverse = mode == REPEAT && replayReverse.isChecked();
        timing.reverse = mode == REVERSE;
    }

    final void refreshViews() {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == mode);
        }
        speedSettings.setVisibility(mode == SPEED ? View.VISIBLE : View.GONE);
        repeatSettings.setVisibility(mode == REPEAT ? View.VISIBLE : View.GONE);
        reverseSettings.setVisibility(mode == REVERSE ? View.VISIBLE : View.GONE);
        // Whole factors show without decimals: 2.0 reads "2" and 0.75 reads "0.75".
        double speed = SPEEDS[speedSeekBar.getProgress()];
        speedText.setText(getString(R.string.panel_ax_speed_value,
                speed == Math.floor(speed) ? String.valueOf((int) speed) : String.valueOf(speed)));
        playsText.setText(getString(R.string.panel_ax_plays_value, MIN_PLAYS + playsSeekBar.getProgress()));
        ClipTiming timing = timing();
        rangeStart.setEnabled(timing != null);
        rangeEnd.setEnabled(timing != null);
        if (timing != null) {
            // Progress is relative to the clip's start: with clip.inTimeUs 2,000,000 and a range
            // starting at 3,500,000, progress is 15 and the text shows 1.5. These calls fire
            // rangeListener with fromUser false, which it ignores.
            rangeStart.setProgress((int) ((timing.inTimeUs - clip.inTimeUs) / STEP_US));
            rangeEnd.setProgress((int) ((timing.outTimeUs - clip.inTimeUs) / STEP_US));
            rangeText.setText(getString(R.string.panel_ax_range,
                    (timing.inTimeUs - clip.inTimeUs) / 1e6, (timing.outTimeUs - clip.inTimeUs) / 1e6));
        } else {
            rangeText.setText(R.string.panel_ax_no_range);
        }
    }

    /** A range was added: it shows over the thumbnails, and the clip plays with it. */
    static void onClipAdded(ClipEditorPanel panel) {
        // The posted tasks run after the add click finishes, so they see the settings updateState
        // writes there.
        panel.active = true;
        panel.pendingView.setVisibility(View.VISIBLE);
        panel.handler.post(panel.new PlayerUpdateTask());
        panel.handler.post(panel.new TimelineUpdateTask());
    }

    static void onClipRemoved(ClipEditorPanel panel) {
        // refreshViews runs with no time shift, which disables the range bars and shows the
        // no-range text.
        panel.active = true;
        panel.refreshViews();
        panel.handler.post(panel.new PlayerUpdateTask());
        panel.handler.post(panel.new TimelineUpdateTask());
    }

    /**
     * Previews the clip under edit, after writing the reversed video its range needs.
     */
    static void updatePlayer(ClipEditorPanel panel) {
        // While a reverse is being written, previews are skipped, so a second job is never
        // started.
        if (panel.listener == null || panel.busy) {
            return;
        }
        ClipTiming timing = panel.timing();
        if (needsReverse(timing) && timing.reverseVideoPath == null) {
            panel.startReverse(timing);
        } else {
            // Seeks to the range's start relative to the clip, or to 0 when there is no range.
            panel.listener.seekClip(panel.layer, panel.rangeStartUs());
        }
    }

    /** Where the range starts in the clip (its start before any range is added). */
    final long rangeStartUs() {
        ClipTiming timing = timing();
        return timing == null ? 0L : timing.inTimeUs - clip.inTimeUs;
    }

    /** Places the range over the thumbnails of the clip. */
    static void updateTimeline(ClipEditorPanel panel) {
        ClipTiming timing = panel.timing();
        // Returning when duration is not positive keeps the divisions below off zero.
        if (timing == null || panel.duration <= 0L) {
            return;
        }
        int width = panel.trackArea.getWidth();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) panel.pendingView.getLayoutParams();
        // Scales microseconds to pixels in long arithmetic: with width 600, duration 10 s, a range
        // starting 2 s into the clip and a 3 s timing.getDuration(), leftMargin is 120 and width
        // is 180. Width is at least 1 so a range never vanishes.
        params.leftMargin = (int) (width * (timing.inTimeUs - panel.clip.inTimeUs) / panel.duration);
        params.width = Math.max(1, (int) (width * timing.getDuration() / panel.duration));
        panel.pendingView.setLayoutParams(params);
    }

    private final SeekBar.OnSeekBarChangeListener rangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ClipTiming timing = timing();
            if (!fromUser || timing == null) {
                return;
            }
            // int progress times the long step gives an absolute source time in microseconds.
            long timeUs = clip.inTimeUs + progress * STEP_US;
            // The range keeps its minimum length inside the clip.
            if (seekBar == rangeStart) {
                // Example: with out at 6.0 s, dragging the start to 5.5 s clamps it to 5.0 s,
                // which keeps the 1 s minimum. The start also never goes before the clip's in
                // point, and the end never goes past its out point.
                timing.inTimeUs = Math.max(clip.inTimeUs, Math.min(timeUs, timing.outTimeUs - MIN_RANGE_US));
            } else {
                timing.outTimeUs = Math.min(clip.outTimeUs, Math.max(timeUs, timing.inTimeUs + MIN_RANGE_US));
            }
            // A moved range makes any earlier reversed video stale, so the next preview or Apply
            // writes a new one.
            timing.reverseVideoPath = null;
            active = true;
            refreshViews();
            updateTimeline(ClipEditorPanel.this);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The preview runs only on release, so a drag does not start a reverse for every step.
            handler.post(new PlayerUpdateTask());
        }
    };

    private final SeekBar.OnSeekBarChangeListener settingListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This also runs for changes the code makes, since fromUser is not checked;
            // updateState returns at once when there is no range.
            updateState();
            refreshViews();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            handler.post(new PlayerUpdateTask());
        }
    };

    private final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // onReverseEnd's unchecking of replayReverse also arrives here, which writes the
            // cleared flag into the shift and posts a preview.
            updateState();
            handler.post(new PlayerUpdateTask());
        }
    };

    // =============================================================================================
    // Reverse: VideoConverterService writes the reversed video of the range
    // =============================================================================================

    final void startReverse(final ClipTiming timing) {
        // Set first: onServiceConnected and onReverseEnd both check it to tell a live request from
        // a cancelled one.
        busy = true;
        final ConvertParams params = new ConvertParams();
        params.inputPath = clip.filePath;
        // The shorter edge of the output: the clip's, 1080 at most.
        int shortEdge = Math.min(clip.width, clip.height);
        // Example: a 1920x1080 clip gives 1080, 640x360 gives 360, and unknown (zero) sizes give
        // 720.
        params.longEdge = shortEdge > 0 ? Math.min(shortEdge, 1080) : 720;
        params.outputFolder = new File(App.getContext().getExternalFilesDir(null), "reverse").getAbsolutePath();
        params.outputPrefix = "reverse_";
        // The start and end are absolute source times, not times relative to the clip's in point.
        params.startTime = timing.inTimeUs;
        params.endTime = timing.outTimeUs;

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        progressDialog.setMessage(getString(R.string.panel_ax_reversing));
        // The back key does not close the dialog; only the Cancel button or the end of the job
        // does.
        progressDialog.setCancelable(false);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelReverse();
            }
        });
        progressDialog.show();

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                if (!busy) {
                    // cancelled while the service was being bound
                    return;
                }
                converter = ConverterAidl.Stub.asInterface(service);
                try {
                    converter.reverse(params, reverseCallback);
                } catch (RemoteException e) {
                    // A failed call ends the reverse with a code other than ERROR_CANCELLED, so
                    // the failed toast shows.
                    onReverseEnd(null, 40961);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the interface is dropped; busy stays set until a callback, a cancel or a
                // teardown ends the reverse.
                converter = null;
            }
        };
        App.getContext().bindService(new Intent(App.getContext(), VideoConverterService.class), connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stops the service's work and ends the reverse at once: a request cancelled before its work
     * began is never answered, and the service's later 41218 finds the panel no longer busy.
     */
    final void cancelReverse() {
        // Before the service connects, converter is null; onReverseEnd still unbinds, and busy
        // being false makes a later onServiceConnected return.
        if (converter != null) {
            try {
                converter.cancel();
            } catch (RemoteException e) {
                // the service is gone; the reverse ends below all the same
            }
        }
        // When nothing is running, busy is false and onReverseEnd returns at once, so callers may
        // call this at any time.
        onReverseEnd(null, ERROR_CANCELLED);
    }

    /** The service's answers come on its threads; the panel takes them on the main thread. */
    private final ConvertCallback.Stub reverseCallback = new ConvertCallback.Stub() {
        @Override
        public void onProgress(final int progress) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // A progress post can run after the dialog is gone, so the null check drops
                    // it.
                    if (progressDialog != null) {
                        progressDialog.setProgress(progress);
                    }
                }
            });
        }

        @Override
        public void onComplete(final String path) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Code 0 with a path marks success.
                    onReverseEnd(path, 0);
                }
            });
        }

        @Override
        public void onError(final int code) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onReverseEnd(null, code);
                }
            });
        }
    };

    /**
     * A written reverse goes to the range; a failed or cancelled one takes the reverse off it.
     */
    final void onReverseEnd(String path, int errorCode) {
        // Only the first ending counts: callbacks arriving after a cancel or an error find busy
        // false and are dropped.
        if (!busy) {
            return;
        }
        busy = false;
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // Unbinding here, once per reverse, releases the service whichever way the job ended.
        if (connection != null) {
            App.getContext().unbindService(connection);
            connection = null;
            converter = null;
        }
        ClipTiming timing = timing();
        // Read and cleared before the early return, so a stale Apply request cannot carry over to
        // a later reverse.
        boolean apply = pendingApply;
        pendingApply = false;
        if (timing == null || listener == null) {
            return;
        }
        if (path != null) {
            timing.reverseVideoPath = path;
            if (apply) {
                // On success after Apply, the clip goes to the host and no preview seek is made.
                listener.setClip(layer);
                return;
            }
        } else {
            // A failed or cancelled reverse removes both reverse flags from the shift, and in
            // REPEAT mode the checkbox is unchecked to match.
            timing.reverse = false;
            timing.replayWithReverse = false;
            if (mode == REPEAT) {
                replayReverse.setChecked(false);
            }
            App.showToast(errorCode == ERROR_CANCELLED ? R.string.panel_ax_reverse_cancelled : R.string.panel_ax_reverse_failed);
            refreshViews();
        }
        // Previews the clip from the range's start, both after a success without Apply and after a
        // failure.
        listener.seekClip(layer, rangeStartUs());
    }

    @Override
    protected void onPanelShown() {
        // Ends any reverse still running when the panel is shown again.
        cancelReverse();
    }

    @Override
    public void onDestroyView() {
        cancelReverse();
        // Queued player, timeline and callback posts are dropped so none of them runs against a
        // destroyed view.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.editorMenuApply) {
            return false;
        }
        // With no changes, the host's show() is called and the clip is not returned.
        if (!active) {
            listener.show();
        } else if (!busy) {
            ClipTiming timing = timing();
            if (needsReverse(timing) && timing.reverseVideoPath == null) {
                pendingApply = true;
                startReverse(timing);
            } else {
                listener.setClip(layer);
            }
        }
        return true;
    }

    // =============================================================================================
    // The panel's tasks and click listeners
    // =============================================================================================

    final class PlayerUpdateTask implements Runnable {
        /**
         * Refreshes the player through the panel's static update hook.
         */
        @Override
        public final void run() {
            ClipEditorPanel.updatePlayer(ClipEditorPanel.this);
        }
    }

    final class TimelineUpdateTask implements Runnable {
        /**
         * Refreshes the timeline through the panel's static update hook.
         */
        @Override
        public final void run() {
            ClipEditorPanel.updateTimeline(ClipEditorPanel.this);
        }
    }

    final class ToggleTask implements Runnable {
        /**
         * Toggles the panel, collapsing it when expanded and expanding it otherwise.
         */
        @Override
        public final void run() {
            if (ClipEditorPanel.this.expanded) {
                ClipEditorPanel.this.collapse();
                return;
            }
            ClipEditorPanel.this.expand();
        }
    }

    final class AddClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View paramView) {
            // No range can be added while a reverse is being written.
            if (!ClipEditorPanel.this.busy) {
                // Adds a clip only when the layer is empty and the pending view is INVISIBLE, so
                // repeated taps cannot stack clips.
                if ((ClipEditorPanel.this.layer.getTimeShiftsArray().length == 0)
                        && (ClipEditorPanel.this.pendingView != null)
                        && (ClipEditorPanel.this.pendingView.getVisibility() == View.INVISIBLE)) {
                    ClipEditorPanel.this.addButton.setEnabled(false);
                    ClipEditorPanel.this.removeButton.setEnabled(true);
                    // The new timing copies the panel clip's in and out points.
                    ClipTiming localClipTiming = new ClipTiming();
                    localClipTiming.inTimeUs = ClipEditorPanel.this.clip.inTimeUs;
                    localClipTiming.outTimeUs = ClipEditorPanel.this.clip.outTimeUs;
                    ClipEditorPanel.this.layer.addTimeShift(localClipTiming);
                    ClipEditorPanel.onClipAdded(ClipEditorPanel.this);
                    // duration is recomputed from `clip` before updateState writes the current
                    // tab's settings into the new shift, so the range starts as the kind shown.
                    ClipEditorPanel.this.duration = ClipEditorPanel.this.clip.getDuration();
                    ClipEditorPanel.this.updateState();
                    // Redraws with the new range, which spans the whole clip, so the bars sit at 0
                    // and at the end.
                    ClipEditorPanel.this.refreshViews();
                }
            }
        }
    }

    final class RemoveClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View paramView) {
            // Acts only while the pending view is VISIBLE, and hiding it lets the add button work
            // again.
            if ((ClipEditorPanel.this.pendingView != null)
                    && (ClipEditorPanel.this.pendingView.getVisibility() == View.VISIBLE)) {
                // Buttons and overlay switch back to the no-range state before the shift is
                // removed.
                ClipEditorPanel.this.addButton.setEnabled(true);
                ClipEditorPanel.this.removeButton.setEnabled(false);
                ClipEditorPanel.this.pendingView.setVisibility(View.INVISIBLE);
                // This guard keeps remove(0) off an empty clip list.
                if (ClipEditorPanel.this.layer.getTimeShiftsArray().length > 0) {
                    ClipEditorPanel.this.layer.timeShifts.remove(0);
                }
                // The posted timeline task then returns early for lack of a shift, and the player
                // shows the clip without it.
                ClipEditorPanel.onClipRemoved(ClipEditorPanel.this);
            }
        }
    }
}
