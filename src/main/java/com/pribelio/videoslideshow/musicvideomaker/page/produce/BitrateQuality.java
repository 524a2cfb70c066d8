/*
 * Lists three export bitrate qualities, each tied to a label string resource and a small integer
 * level (LOW 1, MEDIUM 2, HIGH 3). The level is the value stored in preferences, and
 * fromPreferences turns it back into a constant. VideoProfile implementations use the constant to
 * pick the actual bitrate.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import com.pribelio.videoslideshow.musicvideomaker.R;

enum BitrateQuality {
	HIGH("BITRATE_HIGH", "better_quality") {
		@Override
		public int getLabelRes() {
			return R.string.produce_bitrate_high;
		}

		@Override
		public int getBitrate() {
			return 3;
		}
	},
	MEDIUM("BITRATE_MEDIUM", "standard") {
		@Override
		public int getLabelRes() {
			return R.string.produce_bitrate_medium;
		}

		@Override
		public int getBitrate() {
			return 2;
		}
	},
	LOW("BITRATE_LOW", "smaller_size") {
		@Override
		public int getLabelRes() {
			return R.string.produce_bitrate_low;
		}

		@Override
		public int getBitrate() {
			return 1;
		}
	};

	final String label;
	private final String key;

	BitrateQuality(String key, String label) {
		this.key = key;
		this.label = label;
	}

	/**
	 * Returns the key, not the label field.
	 */
	@Override
	public String toString() {
		return key;
	}

	public int getLabelRes() {
		return 0;
	}

	public int getBitrate() {
		return 0;
	}

	/**
	 * @return the BitrateQuality setting object from app preferences. If no bitrate was saved,
	 * return BitrateQuality.MEDIUM object
	 */
	public static BitrateQuality fromPreferences() {
		// Falls back to MEDIUM. An unset value (0) is replaced by level 2, and a stored level
		// matching no constant, say 7, leaves MEDIUM selected. Nothing is written back here.
		BitrateQuality selected = BitrateQuality.MEDIUM;
		AppPreferences prefs = new AppPreferences();
		int bitrate = prefs.getInt("KEY_PRODUCE_BITRATE", 0);
		if (bitrate == 0) {
			bitrate = BitrateQuality.MEDIUM.getBitrate();
		}

		for (BitrateQuality b : BitrateQuality.values()) {
			if (b.getBitrate() == bitrate) {
				selected = b;
			}
		}

		return selected;
	}
}
