/*
 * Describes an output video format: resource id, pixel size, display height, audio settings, and a
 * bitrate chosen from a quality and a frame rate.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.produce;

public interface VideoProfile {

	public int getResId();

	public int getBitrate(BitrateQuality bitrateQuality, int fps);

	public int getWidth();

	public int getHeight();

	public int getDisplayHeight();

	public int getAudioSampleRate();

	public int getAudioChannels();

	public String toString();
}
