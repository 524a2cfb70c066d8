/*
 * Builds the concrete Clip subtype from a clip's JSON by reading its integer "type" code and
 * letting a private Gson fill in the matching class; that Gson routes EffectDefinition values to
 * EffectDeserializer. After this default mapping, video and text clips get extra passes that
 * upgrade older saved layouts: renamed transition keys, a region of interest without a type, a
 * pixel font size, a missing opacity, and a typeface loaded from the saved font path. A type code
 * without a case yields null.
 */
package com.pribelio.videoslideshow.musicvideomaker.project.adapter;

import android.graphics.Typeface;

import com.torletro.cesar.param.EffectDefinition;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Clip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MusicClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ParticleClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.RoiEffect;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transition;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;

import java.lang.reflect.Type;

public final class ItemDeserializer implements JsonDeserializer {
	private final Gson gson;

	public ItemDeserializer() {
		gson = new GsonBuilder().registerTypeAdapter(EffectDefinition.class, new EffectDeserializer()).create();
	}
	@Override
	public final Object deserialize(JsonElement json_item, Type typeOfT, JsonDeserializationContext context) {
		return parseItem(json_item);
	}
	
	private Clip parseItem(JsonElement json_item) {
		Clip ret = null;
		final JsonObject json_obj = json_item.getAsJsonObject();
		
		// Codes: 4 music, 1 video, 2 text, 8 media, 16 particle; a missing "type" key fails here.
		switch(json_obj.get("type").getAsInt()) {
		case 4: {
			ret = gson.fromJson(json_obj, MusicClip.class);
			break;
		}
		case 1: {
			ret = gson.fromJson(json_obj, VideoClip.class);
			VideoClip clip = (VideoClip)ret;
			
			Transition preTransition = gson.fromJson(json_obj.get("pre-tx"), Transition.class);
			Transition inTransition = gson.fromJson(json_obj.get("in-tx"), Transition.class);
			// Older files store transitions under "pre-tx" and "post-tx". Those are used only when
			// the newer "in-tx" or "out-tx" key is absent, so when a file holds both, the newer
			// key wins.
			if(preTransition != null && inTransition == null) {
				clip.inTransition = preTransition;
			}
			
			Transition postTransition = gson.fromJson(json_obj.get("post-tx"), Transition.class);
			Transition outTransition = gson.fromJson(json_obj.get("out-tx"), Transition.class);
			if(postTransition != null && outTransition == null) {
				clip.outTransition = postTransition;
			}
			
			VideoClip vc = (VideoClip)ret;
			// an old roi has no type; convert it to type 2
			JsonElement json_roi = json_obj.get("roi");
			if(json_roi != null){
				JsonObject jo = json_roi.getAsJsonObject();
				if(jo != null){
					JsonElement jtype = jo.get("type");
					if(jtype == null){
						// The default mapping has already filled vc.roi, so only its type is
						// replaced and its begin and end regions are kept.
						RoiEffect oldRoi = vc.roi;
						if(oldRoi != null){
							vc.setRoi(new RoiEffect(2, oldRoi.beginROI, oldRoi.endROI));
						}
					}
				}
			}
			break;
		}
		case 2: {
			ret = gson.fromJson(json_obj, TextClip.class);
			TextClip textClip = (TextClip)ret;
			{
				JsonElement fontSize = json_obj.get("fontSize");
				if(fontSize != null) {
					// Font size is stored as a fraction of 1280, with a floor of 1/1280 so it
					// stays positive: a saved 64 becomes 0.05, and 0 or a negative value becomes
					// 1/1280.
					textClip.setNormFontSize(Math.max(fontSize.getAsInt() / 1280.0f, 1/1280f));
				}
			}
			if (json_obj.get("opacity") == null) {
				// if value isn't provided, set opacity to 1.0f (no transparency)
				textClip.opacity = 1.0f;
			}
			
			Typeface typeface;
			String fontPath = ((TextClip)ret).fontPath; 
			// "__DEFAULT__", or no path (a title made without an effect), selects the system
			// default typeface. A font file that fails to load falls back to the same default.
			if (fontPath == null || fontPath.contentEquals("__DEFAULT__")) {
				typeface = Typeface.DEFAULT;
			} else {
				try {
					typeface = Typeface.createFromFile(fontPath);
				} catch (RuntimeException e) {
					typeface = Typeface.DEFAULT;
				}
			}
			((TextClip)ret).setTypeface(typeface);
			
			break;
		}
		case 8: {
			ret = gson.fromJson(json_obj, MediaClip.class);
			break;
		}
		case 16: {
			ret = gson.fromJson(json_obj, ParticleClip.class);
			break;
		}
		}
		
		return ret;
	}
}
