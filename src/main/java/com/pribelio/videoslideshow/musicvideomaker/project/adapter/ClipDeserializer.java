/*
 * Turns one timeline entry's JSON into a TimelineEntry through a private Gson that hands the clip
 * object to ItemDeserializer, which picks the clip subtype. After that, a video entry whose
 * rotation came out as 0 takes its rotation from the "UserRotate" field of a nested "timelineClip"
 * object, if that field is present.
 */
package com.pribelio.videoslideshow.musicvideomaker.project.adapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Clip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;

import java.lang.reflect.Type;

public final class ClipDeserializer implements JsonDeserializer {
	private final Gson gson;

	public ClipDeserializer() {
		gson = new GsonBuilder().registerTypeAdapter(Clip.class, new ItemDeserializer()).create();
	}
	
	@Override
	public final Object deserialize(JsonElement json_clip, Type typeOfT, JsonDeserializationContext context) {
		final JsonObject json_obj = json_clip.getAsJsonObject();
		final TimelineEntry ret = gson.fromJson(json_obj, TimelineEntry.class);

		// A zero rotation is treated as unset, so only then is the nested field read; a nonzero
		// value from the main object wins.
		if(ret.userRotate == 0 && ret.clip instanceof VideoClip) {
			JsonObject json_tline = json_obj.getAsJsonObject("timelineClip");
			if(json_tline != null) {
				JsonElement userRotate = json_tline.get("UserRotate");
				if(userRotate != null) {
					ret.setUserRotate(userRotate.getAsInt());
				}
			}
		}
			
		return ret;
	}

}
