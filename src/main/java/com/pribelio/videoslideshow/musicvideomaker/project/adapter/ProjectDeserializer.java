/*
 * Deserializes one track. A private Gson maps the track JSON to a Track, handling each
 * TimelineEntry with ClipDeserializer and, through it, ItemDeserializer; the result is then
 * patched for older saves. On type 1 tracks saved with Ken Burns disabled, photos lose regions of
 * interest of type 1. A track without "volume" takes it from "audioGain", or a default of 0.25. On
 * type 1 and type 4 tracks, valid entries with no duration are removed, after the outgoing
 * transition of the preceding video clip has been adjusted.
 */
package com.pribelio.videoslideshow.musicvideomaker.project.adapter;

import com.torletro.cesar.glfx.GlfxManager;
import com.torletro.cesar.model.Layer;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Clip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.RoiEffect;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TimelineEntry;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Track;
import com.pribelio.videoslideshow.musicvideomaker.timeline.Transition;
import com.pribelio.videoslideshow.musicvideomaker.timeline.VideoClip;

import java.lang.reflect.Type;

public final class ProjectDeserializer implements JsonDeserializer {
	private final Gson gson = new GsonBuilder().registerTypeAdapter(TimelineEntry.class, new ClipDeserializer()).create();
	
	@Override
	public final Object deserialize(JsonElement json_item, Type typeOfT, JsonDeserializationContext context) {
		final JsonObject json_track = json_item.getAsJsonObject();
		Track track = gson.fromJson(json_track, Track.class);
		
		// Fix ken burns problem
		if(1 == track.type){
			JsonElement je = json_track.get("enableKenBurns");
			if(je != null && je.getAsBoolean() == false){
				// Only picture VideoClips with a region of type 1 lose it; other region types and
				// real video clips are kept.
				for(int i=0,n=track.getSegmentCount(); i<n; ++i){
					TimelineEntry entry = track.getSegment(i);
					Clip clip = entry.clip;
					boolean isPhoto = clip instanceof VideoClip && ((VideoClip)clip).isPicture();
					
					if(isPhoto){
						final VideoClip videoClip = (VideoClip)clip;
						RoiEffect roi = videoClip.roi;
						if(roi != null && roi.type == 1){
							videoClip.setRoi(null);
						}
					}
				}
			}
		}
		
		// Only files that lack "volume" are touched; an explicit "volume" is kept as Gson mapped
		// it.
		if(json_track.get("volume") == null) {
			JsonElement vol = json_track.get("audioGain");
			
			if(vol == null) {
				track.setVolume(0.25f);
			} else {
				track.setVolume(vol.getAsFloat());
			}
		}

		
		{	// delete all valid entries that have no duration
			if(track.type==1 || track.type==4) {
				// The walk runs from the end, so removing entry i does not shift the indices still
				// to be visited.
				for(int i=track.getSegmentCount()-1; i>=0; --i) {
					TimelineEntry entry = track.getSegment(i);
					if(entry.valid && entry.getDurationUs() <= 0) {

						if(entry.clip instanceof VideoClip) {
							// Neighbours are read before the removal, so latter is the entry that
							// will follow former once this one is gone.
							TimelineEntry former = i-1 >= 0 ? track.getSegment(i-1) : null;
							TimelineEntry latter = i+1  < track.getSegmentCount() ? track.getSegment(i+1) : null;

							if(former != null && former.clip instanceof VideoClip) {
								VideoClip formerClip = (VideoClip)former.clip;
								// if latter does not exist, reset former postTransition to null
								if(formerClip.outTransition != null) {
									if(latter == null) {
										formerClip.outTransition = null;
										System.out.println("Reset former.postTransition to null");
									} else {
										if (!Layer.isValid(formerClip.outTransition.effect)) {
											// If the transition effect is not valid, switch to a new no-transition.
											Transition postTransition = new Transition(GlfxManager.getEffect("private_", "NoTransition"));
											// Durations are in microseconds, so the replacement
											// transition lasts 2 seconds.
											postTransition.durationUs = 2000000;
											formerClip.outTransition = postTransition;
											System.out.println("Reset former.postTransition to noTransition");
										} else {
											// if latter exists, set transition duration to 1/2 min[ 4.0s, former.duration, latter.duration ]
											long transTime = Math.min(4000000, former.getDurationUs());
											transTime = Math.min(transTime, latter.getDurationUs());
											transTime /= 2;

											System.out.println("Reset former.postTransition duration to " + transTime);
											formerClip.outTransition.durationUs = transTime;
										}
									}
								}
							}
							
						}
						track.removeSegment(entry);
					}
				}
			}
		}
		return track;
	}
}
