/*
 * Lets the user trim a clip from the editor, choosing in and out points in microseconds, a display
 * length for photos through a seek bar, and a crop region, flip or rotation for the preview.
 * onViewCreated reads the clip and its state from the host and wires the track, trim handles,
 * buttons and toolbar, all of which write trimInTime, trimOutTime and playheadTime. Each edit then
 * reports the range to the host through notifyTrimRange when snapping is on, and redraws labels,
 * buttons and the trim view through refreshUi. Work that needs the track's pixel width is queued
 * in pendingLayoutTasks until the first layout. The Apply menu runs up to two confirmation
 * dialogs, then commitTrim writes the times and crop back to the clip and hands it to the host.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.torletro.util.MathUtils;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.thumbnail.ThumbnailCache.ThumbnailListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.BaseEditorFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.EditorRefreshListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.HelpScreen;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.PanelListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.ProgressListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.SimpleProgressListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.SimplePanelListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.state.ProjectState;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.SwitcherController;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.ZoomTouchListener;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.ZoomTouchListener.ZoomCallback;
import com.pribelio.videoslideshow.musicvideomaker.page.overlay.HideBase;
import com.pribelio.videoslideshow.musicvideomaker.timeline.RoiEffect;
import com.pribelio.videoslideshow.musicvideomaker.timeline.RoiEffect.RoiRect;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;
import com.pribelio.videoslideshow.musicvideomaker.util.Analytics;
import com.pribelio.videoslideshow.musicvideomaker.util.AnalyticsEvent;
import com.pribelio.videoslideshow.musicvideomaker.util.AnalyticsParam;
import com.pribelio.videoslideshow.musicvideomaker.util.DurationFormatter;
import com.pribelio.videoslideshow.musicvideomaker.widget.AdSizeCalculator;
import com.pribelio.videoslideshow.musicvideomaker.widget.ClipContainerView;
import com.pribelio.videoslideshow.musicvideomaker.widget.ClipThumbnailHostView;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;
import com.pribelio.videoslideshow.musicvideomaker.widget.TrimView;
import com.pribelio.videoslideshow.musicvideomaker.widget.TrimView.IndicatorSide;
import com.pribelio.videoslideshow.musicvideomaker.widget.TrimView.TrimChangeListener;
import com.pribelio.videoslideshow.musicvideomaker.widget.TrimView.TrimRange;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TrimPanel extends BaseEditorFragment
{
	private final long stepMs = 1000;
	/**
	 * One second in microseconds; it sets the fixed 10-second track length used for pictures.
	 */
	private final long secondUs = 1_000_000;
	/**
	 * Caps minDuration, so the shortest allowed trim is one second, or the whole clip when the
	 * clip is shorter.
	 */
	private final long maxDurationUs = 1_000_000;
	/**
	 * Cleared the first time a handle is clamped to the minimum length, so the minimum-duration
	 * toast appears at most once per panel instance.
	 */
	private boolean showMinDurationToast = true;
	/**
	 * True while the editor panel is closed; it is passed into every TrimRange built by
	 * updateTrimReferrer.
	 */
	private boolean boundaryVisible = true;

	/**
	 * Length of the whole track in microseconds and the denominator for every time-to-pixel
	 * conversion.
	 */
	long totalDuration;
	@Deprecated private CheckBox debugBoundCheck;
	private TextView indicatorText;
	private View headTextArea;
	private TextView markInText, markOutText;
	private TextView trimmedDurationText;
	ViewSwitcher playPauseSwitcher;
	View resetCropButton;
	SwitcherController cropTool;
	private TextView photoDurationText;
	private SeekBar photoDurationSeekBar;

	/**
	 * The listener seen as the trim host; it is set in onAttach and null after onDetach.
	 */
	TrimPanelHost host;

	/**
	 * Playhead, in point and out point, all in microseconds from the start of the source.
	 */
	long playheadTime;
	long trimInTime;
	long trimOutTime;

	ProjectState clipState;
	/**
	 * When true, the playhead is clamped into the trim range and range changes are reported to the
	 * host; the debug checkbox toggles it.
	 */
	boolean snapEnabled = true;
	/**
	 * Set by flip and rotate, and consumed by the next preview thumbnail, which reapplies the crop
	 * zoom once.
	 */
	boolean pendingUpdate;
	private TrimView trimView;
	private ClipContainerView clipArea;
	private View cropButton;

	private View markInButton, markOutButton, resetMarkButton;

	private AdSizeCalculator scaler;
	/**
	 * Content width of the track in pixels, without padding, recorded at the first layout;
	 * positions are time / totalDuration * clipWidthPx.
	 */
	int clipWidthPx = 1; // Avoid dividing zero
	private AutoHideHelper autoHider;

	private View photoArea, bottomSpace;

	VideoClip project;
	private long minDuration;
	/**
	 * Runnables that need clipWidthPx, run and cleared by the layout listener when the track width
	 * changes or was zero.
	 */
	List<Runnable> pendingLayoutTasks = new ArrayList<>();
	boolean dirty;

	@Override
	protected Class<TrimPanelHost> getListenerClass()
	{
		return TrimPanelHost.class;
	}

	@Override
	protected int getLayoutRes()
	{
		return R.layout.fragment_editor_trim_panel;
	}

	@Override
	protected int getPanelId()
	{
		return R.layout.editor_trim_subpanel;
	}

	@Override protected int getPanelTitleRes() {return R.string.editor_menu_edit;}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// The host is the inherited listener, whose class is given by getListenerClass.
		host = (TrimPanelHost) listener;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		host = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.editorMenuApply:
			// With an effect conflict flagged and changes made (every edit sets active), the user
			// must confirm first; the positive action continues to confirmApply, which may ask
			// again.
			if(clipState.hasAeConflict && active){
				DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(getActivity(), getString(R.string.panel_tr_dialog_message_ae_conflict_message));
				builder.positiveAction = new Runnable() {
					@Override
					public void run() {
						confirmApply();
					}
				};
				builder.negativeText = getString(R.string.cancel);
				builder.show();
			}else {
				confirmApply();
			}
			return true;
		default:
			return false;
		}
	}
	
	final void confirmApply() {
		// Second confirmation for a title conflict, with a different message for pictures; only
		// the positive button reaches commitTrim.
		if(clipState.hasTitleConflict&& active){
			String confirmMsg = project.isPicture() ?
					getString(R.string.panel_tr_dialog_message_ti_conflict_message_general_change_title_sticker) :
					getString(R.string.panel_tr_dialog_message_ti_conflict_message_change_title_sticker);
			DialogHelper.AlertDialogBuilder builder = new DialogHelper.AlertDialogBuilder(getActivity(), confirmMsg);
			builder.positiveAction = new Runnable() {
				@Override
				public void run() {
					commitTrim();
				}
			};
			builder.negativeText = getString(R.string.cancel);
			builder.show();
		}else{
			commitTrim();
		}
	}
	
	private void commitTrim() {
		// Without changes nothing is written, and the host is shown as is.
		if(active) {
			project.inTimeUs = trimInTime;
			project.outTimeUs = trimOutTime;
			project.setRoi(clipState.media);
			host.setClip(project);
			Map<Analytics.ParamKey, String> diag = new HashMap<>();
			// Microseconds to milliseconds for the analytics bucket, e.g. a 2,500,000 us trim
			// becomes 2500 ms.
			long duration = (trimOutTime - trimInTime) / 1000;
			diag.put(AnalyticsParam.TRIM_DURATION, DurationFormatter.toDurationBucket(duration));
			Analytics.trackEvent(AnalyticsEvent.APPLY_TRIM_PANEL, diag);
		}else{
			host.show();
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// Assign some members
		project = host.getClip();
		project.clearTransitions();
		project.timeShifts.clear();

		// Edits start from the clip's saved trim, so an untouched panel commits the same range.
		trimInTime = project.inTimeUs;
		trimOutTime = project.outTimeUs;
		// Pictures get a 10,000,000 us track; videos use their full source length.
		totalDuration = project.isPicture() ? 10 * secondUs : project.originalDurationUs;
		// For example, a 600,000 us clip gives minDuration 600,000, and a 5 s clip gives
		// 1,000,000.
		minDuration = Math.min(totalDuration, maxDurationUs);

		clipState = host.getClipState();
		playheadTime = clipState.timestamp;
		host.onProgress(trimInTime, trimOutTime);

		// Read the ROI into the zoom controller.
		RectF r;
		// With no crop stored, the zoom shows the whole frame as the unit rectangle.
		if (clipState.media == null)
			r = new RectF(0, 0, 1, 1);
		else r = clipState.media.beginROI.toRectF();

		host.getZoomController().mode = 0;
		host.getZoomController().zoomToRect(r);

		host.setPreviewListener(previewListener);

		debugBoundCheck = (CheckBox) view
				.findViewById(R.id.trimPanel_debug_indicator_bound);
		debugBoundCheck
				.setOnCheckedChangeListener(new OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked)
					{
						// Checking reports the current range to the host again; unchecking ends
						// the progress session with onComplete.
						snapEnabled = isChecked;

						if (isChecked)
						{
							host.onProgress(trimInTime, trimOutTime);
						}
						else
						{
							host.onComplete();
						}
					}
				});

		headTextArea = view.findViewById(R.id.trimPanelHeadTextArea);
		markInText = (TextView) view
				.findViewById(R.id.trimPanelMarkInPositionText);
		markOutText = (TextView) view
				.findViewById(R.id.trimPanelMarkOutPositionText);
		trimmedDurationText = (TextView) view
				.findViewById(R.id.trimPanelTrimmedDurationText);

		indicatorText = (TextView) view
				.findViewById(R.id.trimPanelIndicatorPositionText);
		autoHider = new AutoHideHelper(
			indicatorText
		);

		clipArea = (ClipContainerView) view
				.findViewById(R.id.trimPanelClipArea);
		clipArea.setOnTouchListener(clipTouchListener);

		trimView = (TrimView) view
				.findViewById(R.id.trimPanelTrimRange);
		trimView.setTouchTarget(clipArea, clipTouchListener);
		trimView.setLeftOnValueChangeListener(leftTrimListener);
		trimView.setRightOnValueChangeListener(rightTrimListener);

		clipArea.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				// Reacts only when the width changed or the old width was not positive, so plain
				// moves or height changes do nothing.
				if (oldRight - oldLeft != right - left || oldRight - oldLeft <= 0)
				{
					if (oldRight - oldLeft == 0 && right - left > 0)
					{
						// only update on the first layout.
						if (clipWidthPx != right - left)
						{
							// Strips horizontal padding, e.g. a 1080 px view with 24 px padding on
							// each side gives 1032.
							clipWidthPx = (right - left) - v.getPaddingStart() - v.getPaddingEnd();
						}
					}

					// Queued tasks, scalerSetup first and then any updateReferrerTask, run here
					// once clipWidthPx is known.
					if (dirty && pendingLayoutTasks.size() > 0)
					{
						for (Runnable task : pendingLayoutTasks) if (task  != null)
                        {
                            task.run();
                        }

						pendingLayoutTasks.clear();
					}
				}
			}
		});

		// The scaler's ratio needs clipWidthPx, so it is built on the first layout rather than
		// now.
		dirty = true;
		pendingLayoutTasks.add(scalerSetup);

		ClipThumbnailHostView clipView = (ClipThumbnailHostView)view.findViewById(R.id.trimPanelTrack);
		clipView.setContentDescription("[AID]TrimPanel_Track");
		clipView.setVideoPath(project.filePath, project.isPicture(), project.orientation);
		// The thumbnail strip always spans the whole source, 0 to totalDuration, whatever the
		// trim.
		clipView.setInTimeUs(0L);
		clipView.setOutTimeUs(totalDuration);

		// Photo duration area
		photoArea = view.findViewById(R.id.trimPanelPhotoArea);
		bottomSpace = view.findViewById(R.id.trimPanelBottomSpace);
		photoDurationText = (TextView) view
				.findViewById(R.id.trimPanelPhotoDurationText);
		photoDurationSeekBar = (SeekBar) view
				.findViewById(R.id.trimPanelPhotoDurationSeekBar);

		updateDurationText(trimOutTime);

		// The seek bar counts tenths of a second from 0.1 s: progress p means (p + 1) * 100,000
		// us, so 3,000,000 us gives progress 29. The listener is attached afterwards, so this
		// initial value does not set active.
		photoDurationSeekBar.setProgress(  (int)(trimOutTime/100_000-1)  );
		photoDurationSeekBar
				.setOnSeekBarChangeListener(new OnSeekBarChangeListener()
				{
					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser)
					{
						active = true;
						// Moving the bar sets trimOutTime through updateDurationText, e.g.
						// progress 29 gives 3,000,000 us, shown as "3.0" when trimInTime is 0.
						updateDurationText(100_000L * (progress + 1));
					}
				});

		markInButton = view.findViewById(R.id.trimPanelMarkInButton);
		markOutButton = view.findViewById(R.id.trimPanelMarkOutButton);
		resetMarkButton = view.findViewById(R.id.trimPanelResetMarkButton);

		markInButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Enabled only when refreshUi found at least minDuration between the playhead and
				// the out point.
				trimInTime = playheadTime;
				active = true;
				notifyTrimRange();
				refreshUi();
			}
		});

		markOutButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				trimOutTime = playheadTime;
				active = true;
				notifyTrimRange();
				refreshUi();
			}
		});

		resetMarkButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reset reports twice: first the range from 0 to the old out point, then the full
				// range from 0 to totalDuration.
				trimInTime = 0;
				active = true;
				notifyTrimRange();
				trimOutTime = totalDuration;
				active = true;
				notifyTrimRange();
				refreshUi();
			}
		});

		// Setup bottom toolbar
		View controlsView = host.getSubpanelView();
		playPauseSwitcher = (ViewSwitcher) controlsView
				.findViewById(R.id.trimPlayPauseSwitcher);

		controlsView.findViewById(R.id.trimPanelFlipButton)
				.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// The preview reload is prepared before the state is replaced;
						// pendingUpdate makes the next thumbnail restore the zoom.
						host.prepareUpdate();

						host.setClipState(clipState);

						active = true;
						pendingUpdate = true;

						// For videos, flipping hides the crop controls, detaches the crop
						// callbacks and drops the stored crop.
						if (project.isVideo())
						{
							resetCropButton.setVisibility(View.GONE);
							playPauseSwitcher.setVisibility(View.GONE);
							clearCallbacks();
							clipState.media = null;
						}
					}
				});

		controlsView.findViewById(R.id.trimPanelRotateButton)
				.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Rotation toggles the flag in place and goes through updateClipState
						// rather than setClipState; video handling matches flip.
						clipState.rotated = !clipState.rotated;

						host.prepareUpdate();
						host.updateClipState(clipState);

						active = true;
						pendingUpdate = true;

						if (project.isVideo())
						{
							resetCropButton.setVisibility(View.GONE);
							playPauseSwitcher.setVisibility(View.GONE);
							clearCallbacks();
							clipState.media = null;
						}
					}
				});

		cropButton = controlsView.findViewById(R.id.trimPanelCropButton);
		cropButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Shows the crop controls and routes zoom gestures to cropListener, so each
				// finished zoom stores a crop.
				resetCropButton.setVisibility(View.VISIBLE);
				playPauseSwitcher.setVisibility(View.VISIBLE);

				host.setZoomCallback(cropListener);

				cropTool = new SwitcherController(playPauseSwitcher,
						host.getSwitcherCallbacks(), 0, 1);

				host.bindSwitcher(cropTool);
			}
		});

		resetCropButton = controlsView
				.findViewById(R.id.trimPanelResetCropButton);
		resetCropButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				active = true;
				// Drops the crop and returns the zoom controller to identity: no active pointer,
				// zero offset, scale 1. The transform is applied only while zooming is enabled.
				clipState.media = null;

				ZoomTouchListener zoomController = host.getZoomController();
				zoomController.activePointerId = -1;
				zoomController.lastTouch.set(0,0);
				zoomController.offset.set(0,0);
				zoomController.scale = 1;
				if (zoomController.enabled) zoomController.applyTransform();
			}
		});

		boolean isPicture = project.isPicture();
		int clipViewVisibility = isPicture ? View.GONE : View.VISIBLE;
		int photoAreaVisibility = isPicture ? View.VISIBLE : View.GONE;
		// Pictures enter crop mode at once: callOnClick registers cropListener and binds the
		// switcher before the controls are hidden below.
		if (isPicture) {
			cropButton.callOnClick();
		}

		photoArea.setVisibility(photoAreaVisibility);
		clipArea.setVisibility(clipViewVisibility);
		trimmedDurationText.setVisibility(clipViewVisibility);
		// Crop, reset-crop and play/pause controls start hidden for every clip type.
		cropButton.setVisibility(View.GONE);
		resetCropButton.setVisibility(View.GONE);
		playPauseSwitcher.setVisibility(View.GONE);

		setPlayhead(playheadTime);
		refreshUi();

		host.setHelpScreen(project.isPicture() ? HelpScreen.TRIM_PHOTO : HelpScreen.TRIM);
	}

	/**
	 * Only a finished zoom changes state: its rectangle becomes a crop whose start and end regions
	 * are the same.
	 */
	ZoomCallback cropListener = new ZoomCallback()
	{
		@Override
		public void onZoomChanged(RectF r)
		{
		}

		@Override
		public void onZoomEnd(RectF r)
		{
			RoiRect roi = new RoiRect(r);
			clipState.media = new RoiEffect(2, roi, roi);
			active = true;
		}
	};

	/**
	 * Detaches the switcher and the zoom callback, ending crop mode.
	 */
	final void clearCallbacks() {
		host.bindSwitcher(null);
		host.setZoomCallback(null);
	}

	/**
	 * After a flip or rotate, reapplies the crop, or the full frame, once the reloaded preview
	 * delivers a thumbnail.
	 */
	private ThumbnailListener previewListener = new ThumbnailListener()
	{
		@Override
		public void onThumbnail(Bitmap bitmap)
		{
			if (pendingUpdate)
			{
				pendingUpdate = false;
				RectF r;
				if (clipState.media == null)
					r = ZoomTouchListener.UNIT_RECT;
				else r = clipState.media.beginROI.toRectF();

				host.getZoomController().zoomToRect(r);
			}
		}

		@Override
		public void onFrame(int frameIndex, long timeUs, Bitmap bitmap)
		{
		}
	};

	/**
	 * Opening the panel clears the handle selection, gives the trim boundary the playing border,
	 * and hides and freezes the playhead indicator; closing restores the normal look.
	 */
	private SimplePanelListener panelListener = new SimplePanelListener()
	{
		Drawable border = App.getContext().getDrawable(R.drawable.border_trim_view_playing_movie);

		@Override
		public void onPanelOpen()
		{
			trimView.clearSelection();
			applyPanelState(false);
		}

		@Override
		public void onPanelClose()
		{
			applyPanelState(true);
		}

		private void applyPanelState(boolean closed)
		{
			// Stored so the next TrimRange passed to the trim view carries the same boundary
			// visibility.
			boundaryVisible = closed;

			if (closed)
				trimView.trimBoundaryView.setBackground(trimView.normalBackground);
			else
				trimView.setTrimBoundaryViewBackground(border);

			trimView.setIndicatorVisible(closed);
			trimView.setIndicatorMovable(closed);
		}
	};

	@Override
	protected PanelListener getPanelListener()
	{
		return panelListener;
	}

	@Override
	protected ProgressListener getProgressListener()
	{
		return trimBoundaryListener;
	}

	@Override
	protected EditorRefreshListener getRefreshListener()
	{
		return refreshListener;
	}

	/**
	 * Leaving the panel ends crop mode, ends the host's progress session and stops listening for
	 * previews.
	 */
	@Override
	protected void onPanelShown()
	{
		clearCallbacks();
		host.onComplete();
		host.setPreviewListener(null);
	}

	/**
	 * Reapplies the stored crop, or the full frame, whenever the editor refreshes.
	 */
	private EditorRefreshListener refreshListener = new EditorRefreshListener()
	{
		@Override
		public void onRefresh()
		{
			RectF r;
			if (clipState.media == null)
				r = ZoomTouchListener.UNIT_RECT;
			else r = clipState.media.beginROI.toRectF();

			host.getZoomController().zoomToRect(r);
		}
	};

	/**
	 * Set playhead to a specific timestamp
	 * @param time Timestamp in microseconds.
	 */
	private void setPlayhead(long time)
	{
		// The playhead is also mirrored into clipState.duration.
		playheadTime = time;
		clipState.duration = playheadTime;

		// Fraction of the track, e.g. 2,500,000 us of 10,000,000 gives 0.25.
		clipArea.setPlayheadPosition(1f * playheadTime / totalDuration);

		updatePlayheadPosition();
	}

	/**
	 * Besides updating the label, sets trimOutTime. Seconds use one decimal and Locale.US, so in 0
	 * and out 3,000,000 show "3.0".
	 */
	final void updateDurationText(long time)
	{
		trimOutTime = time;
		photoDurationText.setText(String.format(Locale.US, "%.1f",
				1.0 * (trimOutTime - trimInTime) / 1000000));
	}

	private View.OnTouchListener clipTouchListener = new View.OnTouchListener()
	{
		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			// Pixels from the content start times scaler.scale, the factor of the calculator built
			// from totalDuration / clipWidthPx.
			long requestedTime = (long) ((event.getX() - v.getPaddingStart()) * scaler.scale);

			if (snapEnabled)
				requestedTime = MathUtils.clamp(requestedTime, trimInTime,
						trimOutTime);

			setPlayhead(requestedTime);
			refreshUi();

			// Down shows the time label and starts a seek, move reports the time, and up or cancel
			// ends the seek and hides the label after 3 s.
			switch (event.getActionMasked())
			{
			case MotionEvent.ACTION_DOWN:
				autoHider.showControls();
				host.onSeekStart();
				break;
			case MotionEvent.ACTION_MOVE:
				host.onSeekProgress(requestedTime);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				autoHider.showControls().scheduleHide();
				host.onSeekStop(requestedTime);
				break;
			}
			return true;
		}
	};

	private TrimChangeListener rightTrimListener = new TrimChangeListener()
	{
		@Override
		public void onTrimStart()
		{
			autoHider.showControls();
			host.onSeekStart();
		}

		// Keeps the out point at least minDuration after the in point, e.g. with in 2,000,000 and
		// minimum 1,000,000, a drag to 2,400,000 becomes 3,000,000. It moves the playhead there,
		// reports the range and redraws.
		private long clamp(long trimOut)
		{
			trimOut = Math.max(trimOut, trimInTime + minDuration);
			if (trimOut == trimInTime + minDuration && showMinDurationToast)
			{
				showMinDurationToast = false;
				App.showToast(R.string.panel_tr_toast_message_min_duration, "1");
			}
			setPlayhead(trimOut);
			trimOutTime = trimOut;
			active = true;
			notifyTrimRange();
			host.onSeekProgress(trimOut);
			refreshUi();

			return trimOut;
		}

		@Override
		public void onTrimming(long value)
		{
			long clamped = clamp(value);

			// Make sure indicator points to the correct place.
			float rightTranslation = 1f * clamped / totalDuration;
			rightTranslation = (rightTranslation - 1) * clipWidthPx;
			rightTranslation -= (float) clipArea.getPaddingEnd() - markOutText.getWidth() * .5f
					- ((View) markOutText.getParent()).getPaddingEnd();

			markOutText.setTranslationX(rightTranslation);
			markOutText.bringToFront();
		}

		@Override
		public void onTrimEnd(long value)
		{
			autoHider.showControls().scheduleHide();

			value = clamp(value);
			host.onSeekStop(value);

			// With the right handle still selected, the host is told the reachable range for it:
			// from the in point plus minDuration to the end of the track.
			if (trimView.getSelectedIndicatorSide().isSide(IndicatorSide.RIGHT))
				host.onProgress(trimInTime + minDuration, totalDuration);
		}
	};


	private TrimChangeListener leftTrimListener = new TrimChangeListener()
	{
		@Override
		public void onTrimStart()
		{
			autoHider.showControls();
			host.onSeekStart();
		}

		private long clamp(long trimIn)
		{
			// Keeps the in point at least minDuration before the out point, e.g. with out
			// 8,000,000, any drag past 7,000,000 stops there.
			trimIn = Math.min(trimIn, trimOutTime - minDuration);
			if (trimIn == trimOutTime - minDuration && showMinDurationToast)
			{
				showMinDurationToast = false;
				App.showToast(R.string.panel_tr_toast_message_min_duration, "1");
			}
			setPlayhead(trimIn);
			trimInTime = trimIn;
			active = true;
			notifyTrimRange();
			host.onSeekProgress(trimIn);
			refreshUi();

			return trimIn;
		}

		@Override
		public void onTrimming(long value)
		{
			long clamped = clamp(value);

			// Make sure indicator points to the correct place.
			float leftTranslation = 1f * clipWidthPx * clamped / totalDuration;
			leftTranslation += clipArea.getPaddingStart() - markInText.getWidth() * .5f
					- ((View) markInText.getParent()).getPaddingStart();

			markInText.setTranslationX(leftTranslation);
			markInText.bringToFront();
		}

		@Override
		public void onTrimEnd(long value)
		{
			autoHider.showControls().scheduleHide();

			value = clamp(value);
			host.onSeekStop(value);

			// With the left handle selected, the host is told the left handle may move from 0 to
			// the out point minus minDuration.
			if (trimView.getSelectedIndicatorSide().isSide(IndicatorSide.LEFT))
				host.onProgress(0, trimOutTime - minDuration);
		}
	};

	private SimpleProgressListener trimBoundaryListener = new SimpleProgressListener()
	{
		// Shared by progress, playback and seek updates; only onSeekTo commits. A committed seek
		// with a handle selected moves that handle, clamped to minDuration, and the playhead
		// follows it. Any other update reports the range and moves the playhead to the snapped
		// time.
		private void applyTrim(long timestamp, boolean isCommit)
		{
			long requestedTime = timestamp;
			if (snapEnabled)
				requestedTime = MathUtils.clamp(requestedTime, trimInTime, trimOutTime);

			if (project.isVideo()) autoHider.showControls().scheduleHide();
			updatePlayheadPosition();

			IndicatorSide side = trimView.getSelectedIndicatorSide();
			if (side.differsFrom(IndicatorSide.NONE) && isCommit)
			{
				// Trim points take the unsnapped timestamp so they can leave the current range.
				if (trimView.getSelectedIndicatorSide().isSide(IndicatorSide.LEFT) && trimOutTime != requestedTime) {
					host.onProgress(0, trimOutTime - minDuration);

					boolean isClamped = false;
					// For example, with out 8,000,000 and minimum 1,000,000, a request for
					// 7,600,000 becomes 7,000,000 and may trigger the toast.
					if (requestedTime > trimOutTime - minDuration)
					{
						isClamped = true;
						timestamp = trimOutTime - minDuration;
					}
					if (isClamped && showMinDurationToast)
					{
						showMinDurationToast = false;
						App.showToast(R.string.panel_tr_toast_message_min_duration, "1");
					}

					trimInTime = timestamp;
				}
				else if (trimView.getSelectedIndicatorSide().isSide(IndicatorSide.RIGHT) && trimInTime != requestedTime)
				{
					host.onProgress(trimInTime + minDuration, totalDuration);

					boolean isClamped = false;
					if (requestedTime < trimInTime + minDuration)
					{
						isClamped = true;
						timestamp = trimInTime + minDuration;
					}
					if (isClamped && showMinDurationToast)
					{
						showMinDurationToast = false;
						App.showToast(R.string.panel_tr_toast_message_min_duration, "1");
					}

					trimOutTime = timestamp;
				}
				else
				{
					notifyTrimRange();
					timestamp = requestedTime;
				}

				active = true;

				// Make sure indicator points to the correct place.
				float translationX = 0;
				switch (side)
				{
				case NONE:
					break;
				case LEFT:
					float leftTranslation = 1f * clipWidthPx * timestamp / totalDuration;
					leftTranslation += clipArea.getPaddingStart() - markInText.getWidth() * .5f
							- ((View) markInText.getParent()).getPaddingStart();
					translationX = leftTranslation;
					break;
				case RIGHT:
					float rightTranslation = 1f * timestamp / totalDuration;
					rightTranslation = ((rightTranslation - 1) * clipWidthPx);
					rightTranslation -= clipArea.getPaddingEnd() - markOutText.getWidth() * .5f
							- ((View) markOutText.getParent()).getPaddingEnd();
					translationX = rightTranslation;
					break;
				}
				switch (side)
				{
				case NONE:
					break;
				case LEFT:
					markInText.setTranslationX(translationX);
					markInText.bringToFront();
					break;
				case RIGHT:
					markOutText.setTranslationX(translationX);
					markOutText.bringToFront();
					break;
				}
			}
			else{
				notifyTrimRange();
				timestamp = requestedTime;
			}

			// In the handle case the playhead lands on the new trim point; otherwise it lands on
			// the snapped time.
			setPlayhead(timestamp);
			refreshUi();
		}

		@Override
		public void onProgressChanged(long timestamp, long totalDuration)
		{
			applyTrim(timestamp, false);
		}

		@Override
		public void onPlaybackUpdate(long timestamp, long totalDuration)
		{
			applyTrim(timestamp, false);
		}

		@Override
		public void onSeekTo(long timestamp, long totalDuration)
		{
			applyTrim(timestamp, true);
		}
	};

	final void notifyTrimRange() {
		// With snapping off the host is not told of range changes.
		if (snapEnabled) host.onProgress(trimInTime, trimOutTime);
	}

	final void refreshUi()
	{
		markInText.setText(formatSeconds(trimInTime));
		markOutText.setText(formatSeconds(trimOutTime));
		trimmedDurationText.setText(formatSeconds(trimOutTime - trimInTime));
		indicatorText.setText(formatSeconds(playheadTime));

		// The in mark needs the playhead at least minDuration before the out point, e.g. with out
		// 8 s and minimum 1 s, only at 7 s or earlier. The out mark is the mirror case.
		boolean canSetIn = playheadTime <= trimOutTime - minDuration && trimInTime <= trimOutTime;
		boolean canSetOut = playheadTime >= trimInTime + minDuration && trimInTime <= trimOutTime;
		markInButton.setEnabled(canSetIn);
		markOutButton.setEnabled(canSetOut);
		resetMarkButton.setEnabled(true);

		// Before the first layout the trim view has no scaler, so the update is queued behind
		// scalerSetup and runs after it.
		if (scaler == null)
		{
			dirty = true;
			pendingLayoutTasks.add(updateReferrerTask);
		}
		else updateTrimReferrer();
	}

	private Runnable scalerSetup = new Runnable()
	{
		@Override
		public void run()
		{
			// Define scaling factor
			double ratio = 1.0 * totalDuration / clipWidthPx;
			scaler = new AdSizeCalculator(getContext(), ratio);

			trimView.setScaler(scaler);
		}
	};

	private Runnable updateReferrerTask = new Runnable()
	{
		@Override
		public void run()
		{
			updateTrimReferrer();
		}
	};

	private void updateTrimReferrer() {
		// The range is the trim points within a track from 0 to totalDuration.
		trimView.setReferrer(
				new TrimRange(trimInTime, trimOutTime, 0, totalDuration, boundaryVisible));
	}

	private void updatePlayheadPosition()
	{
		// Centers the time label over the playhead's x position.
		indicatorText.setTranslationX(
				clipArea.getPlayheadCenterX()
						- .5f * indicatorText.getWidth());
	}

	/**
	 * Fades the given views: showControls cancels any pending hide and makes them fully visible,
	 * scheduleHide posts a hide 3000 ms later, and hide animates the alpha to zero on the handler.
	 * The handler, hideRunnable and state come from HideBase.
	 */
	private final class AutoHideHelper extends HideBase
	{
		final private int hideDelayMs = 3_000;

		private final View[] controls;
		private boolean enabled;
		private AlphaAnimListener[] fadeInListeners;
		private AlphaFadeListener[] fadeOutListeners;

		AutoHideHelper(View... controls)
		{
			this.controls = controls;
			enabled = true;
			// With a null array no listeners exist, so showControls leaves everything unchanged.
			if (controls == null)
			{
				fadeInListeners = null;
				fadeOutListeners = null;
			}
			else
			{
				fadeInListeners = new AlphaAnimListener[controls.length];
				fadeOutListeners = new AlphaFadeListener[controls.length];
				for (int i = 0, limit = controls.length; i < limit;
						i++)
				{
					fadeInListeners[i] = new AlphaAnimListener(controls[i]);
					fadeOutListeners[i] = new AlphaFadeListener(controls[i]);
				}
			}
		}

		public AutoHideHelper showControls()
		{
			if (enabled && fadeInListeners != null)
			{
				handler.removeCallbacks(hideRunnable);
				for (int i = 0, limit = controls.length; i < limit; i++)
				{
					controls[i].setAlpha(1.0f);
					controls[i].setVisibility(View.VISIBLE);
				}
				state = VisibilityState.SHOWN;
			}
			return this;
		}

		public void scheduleHide()
		{
			// Postpone controls hiding
			handler.removeCallbacks(hideRunnable);
			handler.postDelayed(hideRunnable, hideDelayMs);
		}

		@Override
		public void hide()
		{
			if (enabled)
			{
				handler.removeCallbacks(hideRunnable);
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (controls != null && fadeOutListeners != null)
						{
							for (int i = 0, limit = controls.length;
									i < limit;
									i++)
							{
								controls[i].animate()
										.setInterpolator(hideInterpolator)
										.setListener(fadeOutListeners[i])
										.alpha(0.0f).start();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * What the panel needs from its host: progress, panel and selection callbacks, plus access to
	 * the clip state, the preview listener and the toolbar view.
	 */
	public interface TrimPanelHost extends ProgressCallback, PanelHost, SelectionListener
	{
		ProjectState getClipState();
		void updateClipState(ProjectState newState);
		void setClipState(ProjectState newState);

		void setPreviewListener(ThumbnailListener listener);

		View getSubpanelView();

		/**
		 * Called before the clip state is replaced (flip, rotate), so that the preview reloads.
		 */
		void prepareUpdate();
	}
}
