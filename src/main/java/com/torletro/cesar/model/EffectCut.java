package com.torletro.cesar.model;

/**
 * A cut drawn through one effect of its own, such as a sticker placed by a picture-in-picture
 * effect. The effect runs over the item's time range.
 */
public final class EffectCut extends Cut {
	public final SegmentEffectItem effectItem;

	public EffectCut(MediaItem2 media, long startTime, long endTime, long inTime, long outTime, SegmentEffectItem effectItem) {
		super(media, startTime, endTime, inTime, outTime);
		this.effectItem = effectItem;
	}
}
