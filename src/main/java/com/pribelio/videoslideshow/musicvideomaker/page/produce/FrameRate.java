/*
 * Lists three export frame rates with their label resources and fps values. The fps number itself
 * is stored in preferences, and fromPreferences maps it back to a constant.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import com.pribelio.videoslideshow.musicvideomaker.R;

enum FrameRate {
	FR24("FRAME_RATE_24") {
		@Override
		public int getLabelRes() {
			return R.string.produce_frame_rate_24;
		}

		@Override
		public int getFps() {
			return 24;
		}
	},
	FR30("FRAME_RATE_30") {
		@Override
		public int getLabelRes() {
			return R.string.produce_frame_rate_30;
		}

		@Override
		public int getFps() {
			return 30;
		}
	},
	FR60("FRAME_RATE_60") {
		@Override
		public int getLabelRes() {
			return R.string.produce_frame_rate_60;
		}

		@Override
		public int getFps() {
			return 60;
		}
	};

	private final String key;

	FrameRate(String key) {
		this.key = key;
	}

	@Override
	public String toString() {
		return key;
	}

	public int getLabelRes() {
		return 0;
	}

	/**
	 * Every constant overrides this, so this 30 is never reached through FR24, FR30 or FR60.
	 */
	public int getFps() {
		return 30;
	}

	/**
	 * @return the FrameRate setting object from app preferences. If no fps was saved,
	 * store and return FrameRate.FR30 object
	 */
	public static FrameRate fromPreferences() {

		FrameRate selected = FrameRate.FR30;

		AppPreferences prefs = new AppPreferences();
		int frameRate = prefs.getInt("KEY_PRODUCE_FRAME_RATE", 0);
		// Unlike BitrateQuality, a missing value is written back as 30, so later reads find it
		// stored. A stored fps matching no constant, such as 25, still yields FR30.
		if (frameRate == 0) {
			frameRate = FrameRate.FR30.getFps();
			prefs.put("KEY_PRODUCE_FRAME_RATE", frameRate);
		}
		for (FrameRate f : FrameRate.values()) {
			if (f.getFps() == frameRate) {
				selected = f;
			}
		}

		return selected;
	}
}
