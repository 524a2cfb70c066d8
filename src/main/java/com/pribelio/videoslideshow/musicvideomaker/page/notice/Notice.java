/*
 * Holds one notice parsed from a JSON object and keeps the source object alongside the extracted
 * fields.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.notice;

import org.json.JSONException;
import org.json.JSONObject;

public final class Notice {

	public final JSONObject json;
	public final long nid;
	final String shortDesc;
	final String desc;
	final String noticeDate;
	private final String thumbnail;
	final String actionName;
	final String actionUrl;

	/**
	 * Each key is read with getLong or getString, which throw JSONException when a key is missing
	 * or cannot be converted, so a notice is built only when all seven keys are present.
	 */
	public Notice(JSONObject json) throws JSONException {
		this.json = json;
		this.nid = json.getLong("nid");
		this.shortDesc = json.getString("shortdesc");
		this.desc = json.getString("desc");
		this.noticeDate = json.getString("noticedate");
		this.thumbnail = json.getString("thumbnail");
		this.actionName = json.getString("actionname");
		this.actionUrl = json.getString("actionurl");
	}

}
