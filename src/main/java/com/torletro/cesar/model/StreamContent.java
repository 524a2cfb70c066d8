package com.torletro.cesar.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cuts of one layer. Cuts that overlap their neighbour under a transition go to track2, the
 * others to track1; cutGroups names the pairs each transition joins.
 */
public final class StreamContent {
	public final Track track1 = new Track();
	public final Track track2 = new Track();
	public List<CutGroup> cutGroups = new ArrayList<CutGroup>();
	/**
	 * Effects over the whole layer in their time ranges. In the audio stream each carries the
	 * layer's volume and is handed to every SegmentCut of the layer; in the video stream each
	 * blends the layer onto the ones below (SegmentBlending).
	 */
	public List<SegmentEffectItem> segments = Collections.emptyList();
}
