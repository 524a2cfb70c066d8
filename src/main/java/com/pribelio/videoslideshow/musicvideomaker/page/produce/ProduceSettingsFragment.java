/*
 * A settings dialog for video export with three radio groups: storage location, bitrate quality
 * and frame rate. onCreateView loads the current choices from StorageLocation and the preferences,
 * checks the matching buttons and hides options that are unavailable. Any change in a group
 * updates the matching field, writes all three settings to AppPreferences and passes them to the
 * hosting activity. That activity must implement ProduceSettingsListener and also supplies the
 * VideoProfile that limits frame rates. The listener exists only between onAttach and onDetach.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.StorageLocation;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceCapabilityDetector;
import com.pribelio.videoslideshow.musicvideomaker.widget.BaseDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProduceSettingsFragment extends BaseDialog {
	private static final String TAG = ProduceSettingsFragment.class.getSimpleName();
	/**
	 * Set in onAttach and cleared in onDetach; both onCreateView and the change callback call it.
	 */
	private ProduceSettingsListener listener;
	private List<StorageLocation> storageLocations = new ArrayList<>();

	/**
	 * These are only defaults; onCreateView replaces each of these three from the stored settings.
	 */
	private StorageLocation storage = StorageLocation.PRIMARY_EXTERNAL_STORAGE;
	private FrameRate frameRate = FrameRate.FR30;
	private BitrateQuality bitrate = BitrateQuality.MEDIUM;
	private AppPreferences preferences = new AppPreferences();

	/**
	 * Lets a tap on a storage path label check its radio button. The external label selects the
	 * external button, and any other view selects the internal one. Nothing happens once the
	 * fragment has no view.
	 */
	private View.OnClickListener storageClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            int rid = R.id.produce_settings_internal_storage;
			if (getView() != null) {
				RadioGroup configRg = (RadioGroup) getView().findViewById(R.id.storageConfigRadioGroup);
				switch (v.getId()) {
					case R.id.produce_settings_external_storage_text:
						rid = R.id.produce_settings_external_storage;
						break;
				}
				configRg.check(rid);
			}
		}
	};

	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Only the group that fired changes its field; the other two keep their current
			// values. A checked id not listed falls to the default, so an unknown storage id gives
			// PRIMARY_EXTERNAL_STORAGE.
			if (group.getId() == R.id.storageConfigRadioGroup) {
				switch (checkedId) {
					case R.id.produce_settings_external_storage:
						storage = StorageLocation.SECONDARY_EXTERNAL_STORAGE;
						break;
					default:
						storage = StorageLocation.PRIMARY_EXTERNAL_STORAGE;
						break;
				}
			} else if (group.getId() == R.id.bitrateConfigRadioGroup) {
				switch (checkedId) {
					case R.id.produce_settings_bitrate_high:
						bitrate = BitrateQuality.HIGH;
						break;
					case R.id.produce_settings_bitrate_low:
						bitrate = BitrateQuality.LOW;
						break;
					default:
						bitrate = BitrateQuality.MEDIUM;
						break;
				}
			} else if (group.getId() == R.id.frameRateConfigRadioGroup) {
				switch (checkedId) {
					case R.id.produce_settings_frameRate_24:
						frameRate = FrameRate.FR24;
						break;
					case R.id.produce_settings_frameRate_60:
						frameRate = FrameRate.FR60;
						break;
					default:
						frameRate = FrameRate.FR30;
						break;
				}
			}

			// save preferences
			preferences.put("KEY_PRODUCE_STORAGE", storage.id);
			// All three settings are saved on every change. A value adjusted in onCreateView, such
			// as 60 fps lowered to 30 for a 2160 profile, is therefore stored only once the user
			// changes some option.
			preferences.put("KEY_PRODUCE_BITRATE", bitrate.getBitrate());
			preferences.put("KEY_PRODUCE_FRAME_RATE", frameRate.getFps());
			// Reports the full current set, not just the value that changed.
			listener.onSettingsChanged(storage, frameRate, bitrate);
		}
	};

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Class.cast throws ClassCastException when the activity lacks the interface; it is
			// rethrown as a RuntimeException naming the activity.
			listener = ProduceSettingsListener.class.cast(activity);
		} catch (ClassCastException ex) {
			throw new RuntimeException(activity.toString() + " must implement listener: " + ProduceSettingsListener.class.getSimpleName());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_produce_settings, null);

		TextView titleTextView = (TextView) view.findViewById(R.id.topToolbarTitle);
		if (titleTextView != null) {
			titleTextView.setText(R.string.produce_settings);
		}

		storage = StorageLocation.getSelected();

		for (StorageLocation l : StorageLocation.values()) {
			storageLocations.add(l);
		}

		AppCompatRadioButton rb = null;
		TextView t = null;
		// The primary external location fills the internal storage row, and every other location
		// fills the external row.
		for (StorageLocation sl : storageLocations) {
			File sd = sl.getDirectory();
			if (sl.id == R.id.produce_storage_primary_external) {
				t = (TextView) view.findViewById(R.id.produce_settings_internal_storage_text);
				rb = (AppCompatRadioButton) view.findViewById(R.id.produce_settings_internal_storage);
			} else {
				t = (TextView) view.findViewById(R.id.produce_settings_external_storage_text);
				rb = (AppCompatRadioButton) view.findViewById(R.id.produce_settings_external_storage);
			}

			// A location whose directory equals StorageLocation.NONE counts as unavailable. Its
			// path text is left null, and both its radio button and its label are hidden.
			boolean storageListValid = sd != StorageLocation.NONE;
			boolean checked = storage.id == sl.id;
			String path = null;

			if (storageListValid) {
				path = sl.getDirectory().getAbsolutePath();
			}

			t.setText(path);
			rb.setEnabled(storageListValid);
			rb.setChecked(checked);
			rb.setVisibility(storageListValid ? View.VISIBLE : View.GONE);
			t.setVisibility(storageListValid ? View.VISIBLE : View.GONE);
			t.setOnClickListener(storageClickListener);
		}

		// The change listener is attached only after the buttons were set above, so the initial
		// setChecked calls trigger no save and no callback. The bitrate and frame rate groups
		// below follow the same order.
		RadioGroup configRg = (RadioGroup) view.findViewById(R.id.storageConfigRadioGroup);
		configRg.setOnCheckedChangeListener(checkedChangeListener);

		// set up bitrate config
		bitrate = BitrateQuality.fromPreferences();
		// Each quality finds its button through its label resource, and only the button whose
		// level equals the stored one is checked.
		for (BitrateQuality b : BitrateQuality.values()) {
			switch (b.getLabelRes()) {
				case R.string.produce_bitrate_low:
					rb = (AppCompatRadioButton) view.findViewById(R.id.produce_settings_bitrate_low);
					break;
				case R.string.produce_bitrate_high:
					rb = (AppCompatRadioButton) view.findViewById(R.id.produce_settings_bitrate_high);
					break;
				default:
					rb = (AppCompatRadioButton) view.findViewById(R.id.produce_settings_bitrate_medium);
					break;
			}

			rb.setChecked(bitrate.getBitrate() == b.getBitrate());
		}

		RadioGroup bitrateconfigRg = (RadioGroup) view.findViewById(R.id.bitrateConfigRadioGroup);
		bitrateconfigRg.setOnCheckedChangeListener(checkedChangeListener);

		// set up framerate config
		VideoProfile profile = listener.getProfile();
		frameRate = FrameRate.fromPreferences();
		// With a 4K profile (height 2160), a stored 60 fps is shown as 30. The preference itself
		// is not rewritten here.
		if (profile != null && profile.getHeight() == 2160 && frameRate.getFps() == 60) {
			frameRate = FrameRate.FR30;
		}

		for (FrameRate r : FrameRate.values()) {
			switch (r.getLabelRes()) {
				case R.string.produce_frame_rate_24:
					rb = (AppCompatRadioButton) view.findViewById(R.id.produce_settings_frameRate_24);
					break;
				case R.string.produce_frame_rate_60:
					rb = (AppCompatRadioButton) view.findViewById(R.id.produce_settings_frameRate_60);
					break;
				default:
					rb = (AppCompatRadioButton) view.findViewById(R.id.produce_settings_frameRate_30);
					break;
			}

			// up to 30fps is always offered; higher rates need encoder support and a profile below 2160p
			boolean supportedCapability = r.getFps() <= 30 || (DeviceCapabilityDetector.supports1080p60fpsEncode() && profile != null && profile.getHeight() < 2160);
			rb.setChecked(frameRate.getFps() == r.getFps());
			rb.setVisibility(supportedCapability ? View.VISIBLE : View.GONE);
		}
		RadioGroup frameRateConfigRg = (RadioGroup) view.findViewById(R.id.frameRateConfigRadioGroup);
		frameRateConfigRg.setOnCheckedChangeListener(checkedChangeListener);

		// top bar
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar_in_produce_settings);
		// The toolbar's navigation button closes the dialog; dismissAllowingStateLoss avoids the
		// exception a plain dismiss throws after state was saved.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Any use of listener after this point finds it null.
		listener = null;
	}


	/**
	 * Implemented by the hosting activity: it receives every settings change and supplies the
	 * output profile used to limit frame rates.
	 */
	interface ProduceSettingsListener {
		void onSettingsChanged(StorageLocation storage, FrameRate frameRate, BitrateQuality bitrate);

		VideoProfile getProfile();
	}
}
