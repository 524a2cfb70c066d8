package com.torletro.cesar.model;

import com.torletro.cesar.effect.VolumeEffect;
import com.torletro.cesar.param.EffectDefinition;

/**
 * An effect over a timeline range in microseconds: a GL effect for pictures, a volume for sound.
 */
public final class SegmentEffectItem {
	public EffectDefinition effect;
	public VolumeEffect volume;
	public long startTime;
	public long endTime;

	@Override
	public final String toString() {
		return "[SegmentEffectItem " + hashCode() + ", effect " + ((effect == null) ? "null" : effect.resourceName)
				+ ", volume " + volume + ", time " + startTime + " ~ " + endTime + "]";
	}
}
