/*
 * A timeline span from startTime to endTime holding the segment items that play in it; describe
 * dumps the span and each item's own description.
 */
package com.torletro.cesar.model;

import java.util.ArrayList;
import java.util.List;

public final class Segment
{
	public final long startTime;
	public final long endTime;
	public final List<SegmentItem> items = new ArrayList<SegmentItem>();
	
	public Segment(long startTime, long endTime)
	{
		this.startTime = startTime;
		this.endTime = endTime;
	}
	
	@Override
	public String toString()
	{
		return "[Segment " + hashCode() + ", time " + startTime + " ~ " + endTime + "]";
	}
	
	public String describe()
	{
		String description = "[Segment " + hashCode() + ", time " + startTime + " ~ " + endTime + "]\n"; 
		// Items are listed in order, one describe() result per line, between a header and an end
		// marker.
		for (int i = 0; i < items.size(); i++)
		{
			description += items.get(i).describe() + "\n";
		}
		description += "[Segment " + hashCode() + ", end]";
		return description;
	}
}
