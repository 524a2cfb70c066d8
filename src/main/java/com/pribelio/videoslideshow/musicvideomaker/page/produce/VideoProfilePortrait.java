/*
 * Portrait counterparts of the landscape formats, with the same bitrates, sample rates and labels
 * but with width and height swapped, so 4K is 2160 wide and 3840 tall. getHeight returns the
 * width. Checks on the resolution class, such as height 2160 for 4K, therefore match both
 * orientations. getDisplayHeight returns the real frame height.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import com.pribelio.videoslideshow.musicvideomaker.R;

enum VideoProfilePortrait implements VideoProfile {
	/**
	 * Width comes first, so each row gives the shorter side before the longer one.
	 */
	_2160P(R.id.produce_profile_2160p, 2160, 3840, 28_000_000, 48_000_000, 50_000_000, 40_000_000, 50_000_000, 50_000_000, 48000, "Ultra HD (4K)"),
	_1080P(R.id.produce_profile_1080p, 1080, 1920, 7_000_000, 12_000_000, 18_000_000, 10_000_000, 20_000_000, 28_000_000, 48000, "Full HD"),
	_720P(R.id.produce_profile_720p, 720, 1280, 3_000_000, 5_000_000, 8_000_000, 5_000_000, 9_000_000, 15_000_000, 44100, "HD"),
	_480P(R.id.produce_profile_480p, 480, 848, 1_500_000, 2_000_000, 2_500_000, 3_000_000, 4_000_000, 5_000_000, 44100, "SD");

	private int resId;

	private int width;
	private int height;

	/**
	 * less than or equal 30fps bitrate
	 */
	private int bitrate30Low;
	private int bitrate30Medium;
	private int bitrate30High;

	/**
	 * more than 30fps bitrate
	 */
	private int bitrate60Low;
	private int bitrate60Medium;
	private int bitrate60High;

	private int audioSampleRate;
	private int audioChannels;

	private String label;

	VideoProfilePortrait(int resId, int width, int height, int bitrate30Low, int bitrate30Medium, int bitrate30High,
	                     int bitrate60Low, int bitrate60Medium, int bitrate60High, int audioSampleRate, String label) {
		this.resId = resId;
		this.width = width;
		this.height = height;
		this.bitrate30Low = bitrate30Low;
		this.bitrate30Medium = bitrate30Medium;
		this.bitrate30High = bitrate30High;
		this.bitrate60Low = bitrate60Low;
		this.bitrate60Medium = bitrate60Medium;
		this.bitrate60High = bitrate60High;

		this.audioSampleRate = audioSampleRate;
		// No constructor argument sets the channel count; every profile is two-channel.
		this.audioChannels = 2;

		this.label = label;
	}

	@Override
	public int getResId() {
		return resId;
	}

	@Override
	public int getBitrate(BitrateQuality bitrateQuality, int fps) {
		// Bitrate choice does not depend on orientation. For example, _720P with LOW gives
		// 3_000_000 at 30 fps and 5_000_000 at 60 fps. A quality other than LOW or HIGH takes the
		// medium value.
		@SuppressWarnings("ConstantConditions") int bitrate = (fps <= 30)
				? (bitrateQuality == BitrateQuality.LOW) ? bitrate30Low : (bitrateQuality == BitrateQuality.HIGH) ? bitrate30High : bitrate30Medium
				: (bitrateQuality == BitrateQuality.LOW) ? bitrate60Low : (bitrateQuality == BitrateQuality.HIGH) ? bitrate60High : bitrate60Medium;
		return bitrate;
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		// the shorter side, which names the resolution class
		return width;
	}

	@Override
	public int getDisplayHeight() {
		return height;
	}

	@Override
	public int getAudioSampleRate() {
		return audioSampleRate;
	}

	@Override
	public int getAudioChannels() {
		return audioChannels;
	}

	@Override
	public String toString() {
		return label;
	}
}
