/*
 * Segment item that blends its child items with one effect; describe prints the effect's resource
 * name and lists the children.
 */
package com.torletro.cesar.model;

import com.torletro.cesar.param.EffectDefinition;

import java.util.Collections;
import java.util.List;

public final class SegmentBlending implements SegmentItem {
	public EffectDefinition effect;
	public List<SegmentItem> children = Collections.emptyList();
	
	public SegmentBlending(EffectDefinition effect, List<SegmentItem> children) {
		this.effect = effect;
		// Replaces the default empty list with the argument as given, which may be null; describe
		// checks for null before listing.
		this.children = children;
	}
	
	@Override
	public final String toString() {
		return "[SegmentEffect " + this.hashCode() + ", effect " + ((this.effect == null) ? "null" : effect.resourceName) + "]";
	}
	
	@Override
	public final String describe()
	{
		String indent = "";
		// The loop runs once, so the indent is a single dot.
		for (int i = 0; i <= 0; i++) indent += ".";
		String description = indent + "[SegmentBlending " + this.hashCode() + ", effect " + ((this.effect == null) ? "null" : effect.resourceName) + "]\n";
		if (children != null && children.size() > 0)
		{
			description += indent + "ItemList:\n";
			for (int i = 0; i < children.size(); i++)
			{
				// Children are printed with toString, not describe, so nested items are not
				// expanded.
				description += indent + "." + children.get(i).toString() + "\n";
			}
		}
		description += indent + "[SegmentBlending " + this.hashCode() + ", end]";
		return description;
	}
}
