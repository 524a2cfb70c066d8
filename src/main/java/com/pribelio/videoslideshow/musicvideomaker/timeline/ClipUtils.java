package com.pribelio.videoslideshow.musicvideomaker.timeline;

/**
 * Static helpers that edit the clips of a ProjectEditor in place. Layer 0 holds the video clips,
 * layer 1 the text clips, and layer 3 is the overlay layer.
 */
public class ClipUtils {
	private static final String TAG = ClipUtils.class.getSimpleName();
	
	private ClipUtils() {
	}
	
	/** Make a layer start from the specified time.
	 * 
	 * @param editor the project editor
	 * @param startUs the start time of the first clip
	 * @param layer the timeline layer
	 */
	public static void alignLayerStart(final ProjectEditor editor, final long startUs, final int layer) {
		final int numClips = editor.getClipCount(layer);
		shiftClips(editor, startUs, layer, 0, numClips);
	}
	
	/** Shift the clips in the specified layer, so that the first specified clip begins at 'startUs'.
	 * All clips from firstIndex to the clip before endIndex are moved by the same amount.
	 * 
	 * @param editor the project editor
	 * @param startUs the new start time of the first shifted clip
	 * @param layer the timeline layer
	 * @param firstIndex the index of the first shifted clip
	 * @param endIndex the next index of the last shifted clip, exclusive
	 */
	public static void shiftClips(final ProjectEditor editor, final long startUs, final int layer, final int firstIndex, final int endIndex) {
		// Every clip in the range moves by the same delta, so durations are kept. An empty range
		// (firstIndex >= endIndex) changes nothing.
		long shiftUs = 0; // will be changed later
		for (int i = firstIndex; i < endIndex; i++) {
			final TimelineEntry clipEntry = editor.getClipAt(layer, i);
			if (i == firstIndex) {
				// get the time to shift based on the first clip
				shiftUs = startUs - clipEntry.beginUs;
				// Only the first clip can set the delta. If it is zero, every other clip would
				// move by zero too.
				if (shiftUs == 0) break; // no need to shift
			}
			
			clipEntry.beginUs += shiftUs;
			clipEntry.endUs += shiftUs;
		}
	}
	
	/** Cut the clips that overlap with the specified range of time.
	 * 
	 * @param editor the ProjectEditor object
	 * @param layer the timeline layer
	 * @param startUs the start time in microseconds for cut-off range
	 * @param endUs the end time in microseconds for cut-off range
	 */
	public static void cutOverlaps(final ProjectEditor editor, final int layer, final long startUs, final long endUs) {
		// An inverted range is ignored. An empty range (startUs == endUs) is still processed.
		if (startUs > endUs) return;
		
		final int numClips = editor.getClipCount(layer);
		int groupStart = -1, groupLen = 0;
		boolean covered = false;
		// This scan relies on the clips being sorted by begin time. It finds the first clip
		// touching the range, then counts the clips after it that start before endUs.
		for (int i = 0; i < numClips && covered == false; i++) {
			final TimelineEntry clipEntry = editor.getClipAt(layer, i);
			final long beginUs = clipEntry.beginUs;
			final long finishUs = clipEntry.endUs;
			
			if (groupStart < 0) {
				// find the first possible overlapping clip, and assume it's the first one overlapping indeed
				boolean coveredWithin = (beginUs <= startUs && endUs <= finishUs);
				boolean regionLaterThanCurrent = (startUs <= beginUs && beginUs < endUs);
				boolean currentPartiallyCovered = (beginUs < startUs && startUs < finishUs && finishUs < endUs);
				if (coveredWithin || regionLaterThanCurrent || currentPartiallyCovered) {
					groupStart = i;
					groupLen = 1;
				}
				// Once a clip reaches past endUs, no later clip can overlap, so the scan stops.
				covered = (endUs <= finishUs);
			} else if (beginUs < endUs) {
				groupLen += 1;
			}
		}
		
		for (int i = 0; i < groupLen; i++) {
			// groupStart only advances when a clip is kept. A removal shifts the next clip into
			// the same index.
			final TimelineEntry clipEntry = editor.getClipAt(layer, groupStart);
			final long beginUs = clipEntry.beginUs;
			final long finishUs = clipEntry.endUs;
			// A clip that starts before the range keeps its head and loses the part from startUs
			// on.
			if (beginUs < startUs) {
				clipEntry.endUs = startUs;
				groupStart += 1;
				// On layer 3, outTimeUs follows the trimmed length.
				if (layer == 3) { // Adjust outTimeUs for when endUs has been modified.
					clipEntry.clip.outTimeUs = clipEntry.getDurationUs();
				}
			} else if (endUs < finishUs) {
				clipEntry.beginUs = endUs;
				if (layer == 3) {
					clipEntry.clip.outTimeUs = clipEntry.getDurationUs();
				}
			} else {
				// A clip lying fully inside the range is dropped.
				editor.removeClipAt(layer, groupStart);
			}
		}
	}
	
	/**
	 * Cuts overlay clips between the end of the longer of layers 0 and 1 and the end of layer 3.
	 * Example: 10 s, 12 s and 15 s give a cut from 12 s to 15 s.
	 */
	public static void trimOverlayLayer(final ProjectEditor editor) {
		final long startUs = Math.max(editor.getTrackDuration(0), editor.getTrackDuration(1));
		final long endUs = editor.getTrackDuration(3);
		cutOverlaps(editor, 3, startUs, endUs);
	}
	
	/**
	 * The first clip on layer 0 keeps its place, and each later clip starts where the previous one
	 * ends. Example: 0–2 s, then 5–8 s becomes 2–5 s.
	 */
	public static void chainClips(final ProjectEditor editor) {
		final int clipCount = editor.getClipCount(0);
		if (clipCount < 2) return;
		
		TimelineEntry baseEntry = editor.getClipAt(0, 0); 
		long startUs = baseEntry.endUs;
		
		for (int i = 1; i < clipCount; i++) {
			final TimelineEntry otherEntry = editor.getClipAt(0, i);
			final long startUs2 = otherEntry.beginUs;
			final long durationUs2 = otherEntry.getDurationUs();
			
			if (startUs2 != startUs) {
				otherEntry.beginUs = startUs;
				otherEntry.endUs = otherEntry.beginUs + durationUs2;
			}
			
			startUs += durationUs2;
		}
	}
	
	public static void copyFrom(ProjectEditor dst, ProjectEditor src) {
		// All four tracks are cleared first, then filled with copies, so dst never shares entries
		// with src.
		final int[] trackIndices = {0, 1, 3, 2};
		
		dst.setAspectRatio(src.getAspectRatio());
		for (int i = 0; i < trackIndices.length; i++) {
			dst.clearTrack(trackIndices[i]);
		}
		for (int i = 0; i < trackIndices.length; i++) {
			final int trackIndex = trackIndices[i];
			final int clipCount = src.getClipCount(trackIndex);
			for (int k = 0; k < clipCount; k++) {
				dst.insertClip(trackIndex, k, src.getClipAt(trackIndex, k).copy());
			}
		}
	}
	
	public static void swapLayers(final ProjectEditor editor) {
		TimelineEntry[] clips1;
		TimelineEntry[] clips3;
		{
			final int layer1Count = editor.getClipCount(1);
			final int layer3Count = editor.getClipCount(3);
			clips1 = new TimelineEntry[layer1Count];
			clips3 = new TimelineEntry[layer3Count];
			for (int i = 0; i < layer1Count; i++) clips1[i] = editor.getClipAt(1, i);
			for (int i = 0; i < layer3Count; i++) clips3[i] = editor.getClipAt(3, i);
		}
		
		editor.clearTrack(1);
		editor.clearTrack(3);
		for (int i = 0; i < clips1.length; i++) editor.insertClip(3, i, clips1[i]);
		for (int i = 0; i < clips3.length; i++) editor.insertClip(1, i, clips3[i]);
	}
	
	/**
	 * Each entry's length is reset to its clip's own duration, placed back to back from
	 * startingPoint. Example: start 3 s with clips of 2 s and 4 s gives 3–5 s and 5–9 s.
	 */
	private static void chainFromStart(final ProjectEditor editor, final long startingPoint) {
		final int layer = 0;
		final int clipCount = editor.getClipCount(layer);
		long startUs = startingPoint;
		
		for (int i = 0; i < clipCount; i++) {
			final TimelineEntry clipEntry = editor.getClipAt(layer, i);
			final Clip clip = clipEntry.clip;
			
			clipEntry.beginUs = startUs;
			clipEntry.endUs = clipEntry.beginUs + clip.getDuration();
			startUs = clipEntry.endUs;
		}
	}
	
	/**
	 * 1) if an intro exists, pushes clips by the intro's duration
	 * 2) trim regular text clips at video end
	 * 3) move outro to video end
	 * 4) move credits to outro end (or video end)
	 */
	public static void alignTextClips(final ProjectEditor editor) {
		// 1) if an intro exists, pushes clips by the intro's duration
		long startAdjust;
		{
			final TimelineEntry clipEntry = editor.getClipAt(1, 0);
			startAdjust = 0;

			// A null first entry on layer 1 means no intro, so layer 0 starts at 0.
			if (clipEntry != null) {
				final TextClip textClip = (TextClip) clipEntry.clip;
				if (textClip.isIntro) {
					startAdjust = clipEntry.getDurationUs();
				}
			}

			chainFromStart(editor, startAdjust);
		}

		// 2) trim regular text clips at video end
		// 3) move outro to video end
		// 4) move credits to outro end (or video end)
		//
		// Right after the loop, the last outro we found will be moved to the end,
		// and the last credits will be moved after that outro.
	
		final long videoEndUs = editor.getTrackDuration(0);
		TimelineEntry outroEntry = null, creditsEntry = null;
		// Walking backwards keeps removeClipAt from shifting clips not yet visited. Because of
		// this order, the lowest-index outro and credits are the ones kept.
		for (int i = editor.getClipCount(1) - 1; i >= 0; i--) {
			final TimelineEntry clipEntry = editor.getClipAt(1, i);
			final TextClip textClip = (TextClip) clipEntry.clip;
			if (textClip.isOutro) {
				outroEntry = clipEntry;
			} else if (textClip.isCredits) {
				creditsEntry = clipEntry;
			} else if (textClip.isRegular()) {
				if (clipEntry.beginUs >= videoEndUs) {
					editor.removeClipAt(1, i);
				} else if (clipEntry.endUs > videoEndUs) {
					clipEntry.endUs = videoEndUs;
					// outTimeUs follows the trimmed length.
					textClip.outTimeUs = clipEntry.getDurationUs();
				}
			}
		}

		if (outroEntry != null) {
			outroEntry.beginUs = videoEndUs;
			outroEntry.endUs = outroEntry.beginUs + outroEntry.clip.getDuration();
		}
		
		if (creditsEntry != null) {
			if (outroEntry != null) {
				creditsEntry.beginUs = outroEntry.endUs;
			} else {
				creditsEntry.beginUs = videoEndUs;
			}
			creditsEntry.endUs = creditsEntry.beginUs + creditsEntry.clip.getDuration();
		}
	}
	
	/** 
	 * Removes extra color clips and transitions on layer 0, then chains the
	 * clips of that layer after the intro text clip, if any.
	 */
	public static void fixColorClips(final ProjectEditor project) {
		final int layer = 0;
		int count = project.getClipCount(layer);
		if (count == 0) return;
		
		TimelineEntry prev = project.getClipAt(layer, count-1);
		VideoClip clip = (VideoClip) prev.clip, prevClip;
		clip.outTransition = null;

		// walk backwards; prev and prevClip hold the entry before the current clip
		for(int i = count-1; i >= 0 && prev != null && clip != null; i--, clip = prevClip) {
			if(i > 0) {
				prev = project.getClipAt(layer, i-1);
				prevClip = (VideoClip) prev.clip;
			} else {
				prevClip = null;
				prev = null;
			}

			if(clip.isEnabled()) {
				// handle last entry
				if(i == count-1) {	
					if(prevClip != null && prevClip.outTransition != null) {
						clip.inTransition = prevClip.outTransition.copy();
						clip.outTimeUs = clip.inTransition.durationUs / 2;
						continue;
					}

					project.removeClipAt(layer, i);
				} else if(i == 0) {
					// A leading clip is removed unless it has an out transition.
					if(clip.outTransition == null) {
						project.removeClipAt(layer, i);
					}
				} else {
					throw new IllegalStateException("Color clip is in wrong position: " + i);
				}
			} else {
				if(prevClip != null && prevClip.outTransition != null) {
					// At index 1 with an enabled clip at index 0, the leading clip's out
					// transition is set to mirror this clip's in transition, or cleared when there
					// is none.
					if(i == 1 && prevClip.isEnabled()) {
						if(clip.inTransition == null) {
							prevClip.outTransition = null;
						} else {
							prevClip.outTransition = clip.inTransition.copy();
							prevClip.outTimeUs = prevClip.outTransition.durationUs / 2;
						}
					}
				} else {
					// With no out transition before it, an in transition has nothing to pair with.
					clip.inTransition = null;
				}
			}
		}

		long introDurationUs = 0;
		// shift starting point by intro duration
		{
			final int layer2 = 1;
			final int count2 = project.getClipCount(layer2);
			// Only the first intro on layer 1 counts.
			for (int i = 0; i < count2; i++) {
				final Clip textClip = project.getClipAt(layer2, i).clip;
				if (textClip instanceof TextClip && ((TextClip) textClip).isIntro) {
					introDurationUs = textClip.getDuration();
					break;
				}
			}
		}
	
		// chain the video clips after the intro
		chainFromStart(project, introDurationUs);
	}
}
