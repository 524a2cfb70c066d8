/*
 * Segment item applying one effect over a list of cut items; describe prints the effect's
 * parameters and then the cuts.
 */
package com.torletro.cesar.model;

import com.torletro.cesar.param.EffectDefinition;
import com.torletro.cesar.param.Param;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class SegmentEffect implements SegmentItem
{
	public List<SegmentItem> cuts = Collections.emptyList();
	public EffectDefinition effect;
	
	public SegmentEffect(EffectDefinition effect, List<SegmentItem> cutItems)
	{
		this.effect = effect;
		// An empty list keeps the shared empty default instead; a null list throws
		// NullPointerException here.
		if (!cutItems.isEmpty())
		{
			this.cuts = cutItems;
		}
	}
	
	@Override
	public String toString()
	{
		return "[SegmentEffect " + hashCode() + ", effect " + ((effect == null) ? "null" : effect.resourceName) + "]";
	}
	
	@Override
	public String describe()
	{
		String indent = "";
		for (int i = 0; i <= 0; i++) indent += ".";
		String description = indent + "[SegmentEffect " + hashCode() + ", effect " + ((effect == null) ? "null" : effect.resourceName) + "]\n";		
		// Reads effect.params without a null check, so describe needs a non-null effect even
		// though the header tolerates null.
		Collection<Param> params = effect.params.values();
		if (params != null)
		{
			description += indent + "Parameter count " + params.size() + "\n";
			// Each parameter's own describe output goes on its own line, without the indent.
			for (Param param : params) description += param.describe() + "\n";
		}
		else
		{
			description += indent + "No parameters\n";
		}
		
		if (cuts != null && cuts.size() > 0)
		{
			description += indent + "CutList:\n";
			for (int i = 0; i < cuts.size(); i++)
			{
				// Cuts are printed with toString, so they are not expanded further.
				description += indent + "." + cuts.get(i).toString() + "\n";
			}
		}
		description += indent + "[SegmentEffect " + hashCode() + ", end]";
		return description;
	}
}
