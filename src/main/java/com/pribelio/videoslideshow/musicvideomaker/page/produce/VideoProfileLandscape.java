/*
 * Lists four landscape output formats from 4K down to SD. Each has a width, a height, six video
 * bitrates, an audio sample rate and a display label. The bitrates come in two sets of three: one
 * set for 30 fps or less and one for higher rates, each split into low, medium and high.
 * getBitrate picks one of them from a BitrateQuality and an fps value. Here the width is the
 * longer side, so getHeight and getDisplayHeight return the same value.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.produce;

import com.pribelio.videoslideshow.musicvideomaker.R;

enum VideoProfileLandscape implements VideoProfile {
	/**
	 * Argument order is resource id, width, height, three bitrates up to 30 fps (low, medium,
	 * high), three above 30 fps, audio sample rate, label.
	 */
	_2160P(R.id.produce_profile_2160p, 3840, 2160, 28_000_000, 48_000_000, 50_000_000, 40_000_000, 50_000_000, 50_000_000, 48000, "Ultra HD (4K)"),
	_1080P(R.id.produce_profile_1080p, 1920, 1080, 7_000_000, 12_000_000, 18_000_000, 10_000_000, 20_000_000, 28_000_000, 48000, "Full HD"),
	_720P(R.id.produce_profile_720p, 1280, 720, 3_000_000, 5_000_000, 8_000_000, 5_000_000, 9_000_000, 15_000_000, 44100, "HD"),
	_480P(R.id.produce_profile_480p, 848, 480, 1_500_000, 2_000_000, 2_500_000, 3_000_000, 4_000_000, 5_000_000, 44100, "SD");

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

	VideoProfileLandscape(int resId, int width, int height, int bitrate30Low, int bitrate30Medium, int bitrate30High,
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
		// For example, _1080P with HIGH gives bitrate30High 18_000_000 at 24 fps and bitrate60High
		// 28_000_000 at 60 fps. Any quality other than LOW or HIGH, including null, selects the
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
		return height;
	}

	/**
	 * Same as getHeight in landscape, whereas VideoProfilePortrait returns different values for
	 * the two.
	 */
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
