package com.torletro.cesar.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts joined by a transition: the outgoing cut first, whose getTransitionCut is the transition,
 * then the incoming one. Both must stand in track1 or track2 of the same StreamContent.
 */
public final class CutGroup {
	public final List<Cut> cuts = new ArrayList<Cut>();

	public CutGroup(Cut outgoing, Cut incoming) {
		cuts.add(outgoing);
		cuts.add(incoming);
	}
}
