/*
 * Checks a video stream's items: each cut listed in a content's cut groups must be one of the cuts
 * held by that content's track1 or track2.
 */
package com.torletro.cesar.model;

import android.util.Log;

public final class MovieValidator {
	private static final String TAG = "MovieValidator";
	
	public static boolean validate(MediaStream videoStream) {
		if (videoStream == null)
		{
			Log.w(TAG, "validate: stream == null");
			// A missing stream counts as valid; only a warning is logged.
			return true;
		}
		for (StreamItem streamItem : videoStream.items) {
			final StreamContent streamContent = streamItem.content;
			// Items without content are skipped rather than failing validation.
			if (streamContent != null && !isValid(streamContent)) {
				return false;
			}
		}
		return true;
	}
	
	// Every cut referenced by a cut group must belong to track1 or track2.
	private static boolean isValid(StreamContent streamContent) {
		if (streamContent.cutGroups != null) {
			for (CutGroup cutGroup : streamContent.cutGroups) {
				for (Cut cut : cutGroup.cuts) {
					if (!containsCut(cut, streamContent.track1) && !containsCut(cut, streamContent.track2)) {
						Log.e(TAG, "[" + cut.getMediaItem().getPath() + "] ERROR: cut is not in track1 or track2");
						return false;
					}
				}
			}
		}
		return true;
	}
	
	private static boolean containsCut(Cut cut, Track track) {
		for (Cut trackCut : track.cuts) {
			// Compares by identity, so an equal but distinct Cut object does not count as
			// contained.
			if (cut == trackCut) {
				return true;
			}
		}
		return false;
	}
}
