package com.torletro.cesar.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Cuts of one layer, in timeline order.
 */
public final class Track {
	public final List<Cut> cuts = new ArrayList<Cut>();
}
