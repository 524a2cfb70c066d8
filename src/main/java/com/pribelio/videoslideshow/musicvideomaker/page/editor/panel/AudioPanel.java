/*
 * Lets the user set a video's audio: whether the clip's own sound and a background music track
 * play, their mix volumes, fade in/out, and which music file is used. On view creation the panel
 * reads its starting AudioParams and top-bar height from the host, which it reaches through the
 * inherited listener cast to AudioPanelHost. Switch touches, seek bars and the music picker's
 * result change only the widgets and the audioTrack field. Pressing the apply menu item builds a
 * fresh AudioParams from the widgets and hands it back to the host. The pendingMusicPick flag
 * links a background-music switch touch to the picker's result, so a cancelled pick can undo the
 * switch.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.util.FileUtils;
import com.torletro.util.permission.PermissionCallback;
import com.torletro.util.permission.PermissionType;
import com.torletro.util.permission.PermissionUtil;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.libraries.MediaItem;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.BaseEditorFragment;
import com.pribelio.videoslideshow.musicvideomaker.page.mediapicker.MediaPickerActivity;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MusicClip;
import com.pribelio.videoslideshow.musicvideomaker.util.Analytics;
import com.pribelio.videoslideshow.musicvideomaker.util.AnalyticsEvent;
import com.pribelio.videoslideshow.musicvideomaker.util.AnalyticsParam;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class AudioPanel extends BaseEditorFragment {
	private SwitchCompat originalAudioSwitch;
	private SwitchCompat bgmSwitch;
	private TextView songNameText;
	private TextView videoMixText;
	private TextView musicMixText;
	private SwitchCompat fadeInSwitch;
	private SwitchCompat fadeOutSwitch;
	/**
	 * Clip chosen in the picker, or the host's clip at start; passed unchanged into the applied
	 * AudioParams, so it is null when no music was ever set.
	 */
	private MusicClip audioTrack;
	private AudioParams audioParams;
	private View panelView;
	private int topBarHeight;
	private SeekBar videoMixSeekBar;
	private SeekBar musicMixSeekBar;
	private final int maxProgress = 100;
	// Set when the background music switch opened the picker, so a cancelled pick reverts the switch.
	boolean pendingMusicPick = false;

	@Override
	protected final boolean isEnabled() {
		return false;
	}

	@Override
	protected final int getLayoutRes() {
		return R.layout.fragment_editor_audio_panel;
	}

	@Override
	protected final int getPanelTitleRes() {
		return R.string.panel_au_toolbar_title;
	}

	@Override
	protected final Class<? extends PanelHost> getListenerClass() {
		return AudioPanelHost.class;
	}

	@Override
	public final void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		panelView = view;
		originalAudioSwitch = ((SwitchCompat) view
				.findViewById(R.id.audioPanelOriginalAudioSwitch));
		originalAudioSwitch.setOnTouchListener(touchListener);
		bgmSwitch = ((SwitchCompat) view
				.findViewById(R.id.audioPanelBackgroundMusicSwitch));
		bgmSwitch.setOnTouchListener(touchListener);
		songNameText = ((TextView) view
				.findViewById(R.id.audioPanelSongNameText));
		songNameText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!DeviceUtils.isDoubleClick()) {
					AudioPanel.this.pendingMusicPick = false;
					pickMusicFile();
				}

			}
		});
		videoMixText = ((TextView) view
				.findViewById(R.id.audioPanelAudioMixingVideoText));
		videoMixSeekBar = ((SeekBar) view
				.findViewById(R.id.audioPaneAudioMixingVideoSeekBar));
		videoMixSeekBar.setOnSeekBarChangeListener(progressListener);
		musicMixText = ((TextView) view
				.findViewById(R.id.audioPanelAudioMixingMusicText));
		musicMixSeekBar = ((SeekBar) view
				.findViewById(R.id.audioPanelAudioMixingMusicSeekBar));
		musicMixSeekBar.setOnSeekBarChangeListener(progressListener);
		fadeInSwitch = ((SwitchCompat) view
				.findViewById(R.id.audioPanelFadeInSwitch));
		fadeInSwitch.setOnTouchListener(touchListener);
		fadeOutSwitch = ((SwitchCompat) view
				.findViewById(R.id.audioPanelFadeOutSwitch));
		fadeOutSwitch.setOnTouchListener(touchListener);
		this.audioParams = ((AudioPanelHost) this.listener).getAudioParams();
		// With no params from the host every widget keeps its layout defaults. The switches hold
		// the inverse of the params' videoOn and bgmOn flags, and apply inverts them back.
		if (this.audioParams != null) {
			this.audioTrack = this.audioParams.audioTrack;
			originalAudioSwitch.setChecked(!this.audioParams.videoOn);
			this.bgmSwitch.setChecked(!this.audioParams.bgmOn);
			if (this.audioTrack != null) {
				updateSongName();
			}
			// Volumes are fractions turned into 0–100 progress by truncation, e.g. 0.755 gives 75;
			// apply divides by 100, giving 0.75.
			videoMixText.setText(String
					.valueOf((int) (this.audioParams.videoVolume * 100.0F)));
			videoMixSeekBar
					.setProgress((int) (this.audioParams.videoVolume * 100.0F));
			setMixBarEnabled(this.videoMixSeekBar,
					originalAudioSwitch.isChecked());
			musicMixText.setText(String
					.valueOf((int) (this.audioParams.bgmVolume * 100.0F)));
			musicMixSeekBar
					.setProgress((int) (this.audioParams.bgmVolume * 100.0F));
			setMixBarEnabled(this.musicMixSeekBar, this.bgmSwitch.isChecked());
			fadeInSwitch.setChecked(this.audioParams.fadeIn);
			fadeOutSwitch.setChecked(this.audioParams.fadeOut);
		}
		applyTopBarHeight(savedInstanceState);
	}

	@Override
	public final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("Bundle_Top_Bar_Height", topBarHeight);
	}

	@Override
	public final void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		// Android restores saved widget state after onViewCreated, so the background music switch
		// is set again from the host's params to keep them in charge.
		if (this.audioParams != null) {
			this.bgmSwitch.setChecked(!this.audioParams.bgmOn);
		}
		applyTopBarHeight(savedInstanceState);
	}

	/**
	 * Height comes from the host on a fresh start and from the saved bundle after recreation,
	 * falling back to 128 if the key is absent. The panel then fills the screen below the bar,
	 * e.g. 1920 − 128 = 1792 pixels.
	 */
	private void applyTopBarHeight(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			this.topBarHeight = ((AudioPanelHost) this.listener)
					.getTopBarHeight();
		} else {
			this.topBarHeight = savedInstanceState.getInt(
					"Bundle_Top_Bar_Height", 128);
		}
		this.panelView.getLayoutParams().height = (DeviceUtils.getScreenHeight() - this.topBarHeight);
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 20002 is the request code pickMusicFile uses; -1 is Activity.RESULT_OK.
		if (requestCode == 20002) {
			if (resultCode == -1) {
				this.bgmSwitch.setChecked(true);
				Object chosenFile = data
						.getParcelableExtra("mediapicker.Picked_Unit");
				long chosenMusicStart = data.getLongExtra("AUDIO_IN_TIME_US",
						-1L);
				// A missing in-time (-1) starts the clip at 0; a missing out-time uses the item's
				// dateTaken value, which is also stored as the full duration.
				if (chosenMusicStart < 0L) {
					chosenMusicStart = 0L;
				}
				long chosenMusicEnd = data
						.getLongExtra("AUDIO_OUT_TIME_US", -1L);
				if (chosenMusicEnd < 0L) {
					chosenMusicEnd = ((MediaItem) chosenFile).dateTaken;
				}
				MusicClip newClip = new MusicClip();
				newClip.inTimeUs = chosenMusicStart;
				newClip.outTimeUs = chosenMusicEnd;
				newClip.originalDurationUs = ((MediaItem) chosenFile).dateTaken;
				newClip.filePath = FileUtils.getPath(getActivity()
						.getApplicationContext(), ((MediaItem) chosenFile)
						.getUri());
				newClip.mimeType = ((MediaItem) chosenFile).path;
				this.audioTrack = newClip;
				updateSongName();
			} else if ((this.pendingMusicPick) && (this.bgmSwitch != null)) {
				this.bgmSwitch.setChecked(!this.bgmSwitch.isChecked());
				this.pendingMusicPick = false;
			}
			// Runs for every result of this request, so the music bar always follows the final
			// switch state.
			setMixBarEnabled(this.musicMixSeekBar, this.bgmSwitch.isChecked());
		}
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = true;
		// Only the apply item is consumed; every other item returns false so other handlers can
		// take it.
		if (item.getItemId() == R.id.editorMenuApply) {
			AudioParams params = new AudioParams(this.audioTrack,
					!originalAudioSwitch.isChecked(),
					!this.bgmSwitch.isChecked(),
					this.videoMixSeekBar.getProgress() / 100.0F,
					this.musicMixSeekBar.getProgress() / 100.0F,
					fadeInSwitch.isChecked(), fadeOutSwitch.isChecked());
			((AudioPanelHost) this.listener).onSelected(params);
			// active is set only by a switch touch or a user drag of a seek bar, so an apply with
			// no changes sends no analytics event.
			if (this.active) {
				String valueVideo = originalAudioSwitch.isChecked() ? "video_on"
						: "video_off";
				String valueMusic = this.bgmSwitch.isChecked() ? "bgm_on"
						: "bgm_off";
				String valueFadeIn = fadeInSwitch.isChecked() ? "fade_in_on"
						: "fade_in_off";
				String valueFadeOut = fadeOutSwitch.isChecked() ? "fade_out_on"
						: "fade_out_off";
				Map attr = new HashMap();
				attr.put(AnalyticsParam.AUDIO_ON_OFF, valueVideo + ", "
						+ valueMusic);
				attr.put(AnalyticsParam.FADE, valueFadeIn + ", "
						+ valueFadeOut);
				Analytics.trackEvent(AnalyticsEvent.APPLY_AUDIO_PANEL, attr);
			}
		} else {
			consumed = false;
		}
		return consumed;
	}

	private SeekBar.OnSeekBarChangeListener progressListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only user drags count as a change, though the label is updated for programmatic
			// setProgress calls as well.
			if (fromUser) {
				AudioPanel.this.active = true;
			}
			switch (seekBar.getId()) {
			case R.id.audioPaneAudioMixingVideoSeekBar:
				AudioPanel.this.videoMixText.setText(String.valueOf(progress));
				break;
			case R.id.audioPanelAudioMixingMusicSeekBar:
				AudioPanel.this.musicMixText.setText(String.valueOf(progress));
			}

		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	};

	/**
	 * Asks for storage permission first. The picker starts only once it is granted, and its result
	 * comes back to onActivityResult under request code 20002.
	 */
	final void pickMusicFile() {
		PermissionUtil.requestPermission(getActivity(), new PermissionCallback() {
			@Override
			public void onPermissionGranted() {
				Intent intent = new Intent(AudioPanel.this.getContext(),
						MediaPickerActivity.class);
				intent.putExtra("mediapicker.Tab_Types", 4);
				intent.putExtra("mediapicker.Picker_Title_ID",
						R.string.import_music);
				intent.putExtra("mediapicker.Show_Storyboard", false);
				AudioPanel.this.startActivityForResult(intent, 20002);
			}

			@Override
			public void onPermissionDenied(boolean isAllDenied) {
				// A denial flips the background music switch back, undoing the touch that asked
				// for the music.
				AudioPanel.this.bgmSwitch.setChecked(!AudioPanel.this.bgmSwitch
						.isChecked());
				// When all requests are denied the dialog offers to open this app's system details
				// screen, where storage access can be granted; otherwise a plain explanation is
				// shown.
				if (isAllDenied) {
					String dialog_describe = AudioPanel.this
							.getString(R.string.permission_warning_storage_permission_in_setting);
					DialogHelper.AlertDialogBuilder dialog = new DialogHelper.AlertDialogBuilder(
							AudioPanel.this.getActivity(), dialog_describe);
					dialog.positiveAction = new Runnable() {
						@Override
						public void run() {
							Intent intent = new Intent(
									"android.settings.APPLICATION_DETAILS_SETTINGS");
							intent.setData(Uri.parse("package:"
									+ AudioPanel.this.getActivity()
											.getPackageName()));
							AudioPanel.this.startActivity(intent);
						}
					};
					dialog.show();
				} else {
					DialogHelper.showAlertDialog(AudioPanel.this.getActivity(),
							AudioPanel.this
									.getString(R.string.dialog_storage_permission));
				}
			}
		}, PermissionType.STORAGE);
	}

	/**
	 * A bar's label is enabled or disabled along with it; a bar with any other id only changes its
	 * own state.
	 */
	private void setMixBarEnabled(SeekBar seekbar, boolean enabled) {
		seekbar.setEnabled(enabled);
		switch (seekbar.getId()) {
		case R.id.audioPaneAudioMixingVideoSeekBar:
			videoMixText.setEnabled(enabled);
			break;
		case R.id.audioPanelAudioMixingMusicSeekBar:
			musicMixText.setEnabled(enabled);
		}
	}

	/**
	 * Does nothing until both the label and a clip exist. Shows the clip's file name, VISIBLE (0)
	 * when the music switch is on and GONE (8) otherwise.
	 */
	private void updateSongName() {
		if ((this.songNameText == null) || (this.audioTrack == null)) {
			return;
		}
		boolean bgmOn = this.bgmSwitch.isChecked();
		String songName = FileUtils.getFileName(new File(
				this.audioTrack.filePath));
		this.songNameText.setText(songName);
		this.songNameText.setVisibility(bgmOn ? 0 : 8);
	}

	// Switches toggle on touch down and apply their change right away.
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == 0) {
				((SwitchCompat) v).setChecked(!((SwitchCompat) v).isChecked());
				AudioPanel.this.active = true;
				boolean checked = ((SwitchCompat) v).isChecked();
				switch (v.getId()) {
				case R.id.audioPanelOriginalAudioSwitch:
					AudioPanel.this.originalAudioSwitch.setChecked(checked);
					AudioPanel.this.setMixBarEnabled(
							AudioPanel.this.videoMixSeekBar, checked);
					// Turning the original-audio switch off resets its volume to 100.
					if (checked)
						break;
					AudioPanel.this.videoMixSeekBar.setProgress(100);
					break;
				case R.id.audioPanelBackgroundMusicSwitch:
					// Set before the picker opens so a cancelled pick flips the switch back;
					// turning music off instead hides the song name and resets its volume to 100.
					AudioPanel.this.pendingMusicPick = true;
					AudioPanel.this.bgmSwitch.setChecked(checked);
					AudioPanel.this.setMixBarEnabled(
							AudioPanel.this.musicMixSeekBar, checked);
					if (checked) {
						AudioPanel.this.pickMusicFile();
					} else {
						AudioPanel.this.updateSongName();
						AudioPanel.this.musicMixSeekBar.setProgress(100);
					}
					break;
				default:
				}
			}
			return true;
		}
	};

	/**
	 * Immutable audio settings passed between this panel and its host; volumes are fractions of
	 * full level, e.g. 0.5 for half.
	 */
	public static final class AudioParams {
		public final MusicClip audioTrack;
		public final boolean videoOn;
		public final boolean bgmOn;
		public final float videoVolume;
		public final float bgmVolume;
		public final boolean fadeIn;
		public final boolean fadeOut;
		public final long fadeInDurationUs;
		public final long fadeOutDurationUs;
		private final long defaultFadeInUs = 2000000L;

		private final long defaultFadeOutUs = 2000000L;

		public AudioParams(MusicClip audioTrack, boolean videoOn, boolean bgmOn,
				float videoVolume, float bgmVolume, boolean fadeIn,
				boolean fadeOut) {
			this.audioTrack = audioTrack;
			this.videoOn = videoOn;
			this.bgmOn = bgmOn;
			this.videoVolume = videoVolume;
			this.bgmVolume = bgmVolume;
			this.fadeIn = fadeIn;
			this.fadeOut = fadeOut;
			// Each enabled fade lasts 2,000,000 µs (2 seconds); a disabled one gets 0.
			this.fadeInDurationUs = (fadeIn ? 2000000L : 0L);
			this.fadeOutDurationUs = (fadeOut ? 2000000L : 0L);
		}
	}

	/**
	 * Host this panel needs. It supplies the starting settings and top-bar height and receives the
	 * params built when the user applies.
	 */
	public static abstract interface AudioPanelHost extends
			BaseEditorFragment.PanelHost {
		public abstract void onSelected(
				AudioPanel.AudioParams paramAudioParams);

		public abstract AudioPanel.AudioParams getAudioParams();

		public abstract int getTopBarHeight();
	}
}
