/*
 * Fixed set of analytics parameter keys; each constant holds the string that getKey returns, which
 * trackEvent uses as the key in its string map.
 */
package com.pribelio.videoslideshow.musicvideomaker.util;

public enum AnalyticsParam implements Analytics.ParamKey {
	TRIM_DURATION("trim_duration"),
	SPEED("speed"),
	REPEAT("repeat"),
	REVERSE("reverse"),
	ADJUST("adjust"),
	INTRO("intro"),
	DEFAULT("default"),
	OUTRO("outro"),
	CREDITS("credits"),
	AUDIO_ON_OFF("audio_on_off"),
	FADE("fade"),
	ORIENTATION("orientation"),
	RESOLUTION("resolution"),
	SAVE_LOCATION("save_location"),
	BITRATE("bitrate"),
	FRAME_RATE("frame_rate"),
	DURATION("duration"),
	FROM("from"),
	ACTION("action"),
	PANEL_NAME("panel_name");

	public final String value;
	AnalyticsParam(String value) {
		this.value = value;
	}

	@Override
	public final String getKey() {
		return value;
	}
}
