/*
 * Segment item placing one cut on the timeline between cutStart and cutEnd, together with the
 * effects applied to it; describe lists those effects.
 */
package com.torletro.cesar.model;

import java.util.Collections;
import java.util.List;

public final class SegmentCut implements SegmentItem
{
	private final long cutStart;
	private final long cutEnd;
	public final Cut cut;
	public final List<SegmentEffectItem> effects;
	
	public SegmentCut(Cut cut, long cutStart, long cutEnd, List<SegmentEffectItem> effects)
	{
		this.cut = cut;
		this.cutStart = cutStart;
		this.cutEnd = cutEnd;
		// A null effects argument becomes an immutable empty list, so effects is never null.
		this.effects = (effects == null) 
				? Collections.<SegmentEffectItem>emptyList() 
				: effects;
	}
	
	@Override
	public String toString()
	{
		return "[SegmentCut " + hashCode() + ", cut " + cut + ", TimelineTime " + cutStart + " ~ " + cutEnd + "]";
	}
	
	@Override
	public String describe()
	{
		String indent = "";
		// Runs once, giving a one-dot indent.
		for (int i = 0; i <= 0; i++) indent += ".";
		String description = indent + "[SegmentCut " + hashCode() + ", cut " + cut + ", TimelineTime " + cutStart + " ~ " + cutEnd + "]\n"; 
		if (effects != null && effects.size() > 0)
		{
			description += indent + "EffectList:\n";
			for (int i = 0; i < effects.size(); i++)
			{
				// Each effect is printed with toString on its own line, prefixed by two dots.
				description += indent + "." + effects.get(i).toString() + "\n";
			}
		}
		description += indent + "[SegmentCut " + hashCode() + ", end]";
		return description;
	}
}
