package com.torletro.cesar.model;

import com.torletro.cesar.timeline.TimeMap;
import com.torletro.cesar.timing.CutTiming;

import java.util.Collections;
import java.util.List;

/**
 * One piece of media on the timeline: it plays the source range inTime to outTime during the
 * timeline range startTime to endTime, all in microseconds. Cuts compare by identity.
 */
public class Cut {
	private final MediaItem2 media;
	private final long startTime;
	private final long endTime;
	private final long inTime;
	private final long outTime;
	/**
	 * Rotation and flip the user gave the clip, applied on top of the media's own orientation.
	 */
	public final Transform transform = new Transform();
	private List<SegmentEffectItem> effects = Collections.emptyList();
	private Motion motion = null;
	private boolean kenBurns = false;
	private boolean kenBurnsReversed = false;
	private int frameDelay = 0;
	private CutTiming timing = new CutTiming();
	private TimeMap timeMap = null;
	private Cut transitionCut = null;

	public Cut(MediaItem2 media, long startTime, long endTime, long inTime, long outTime) {
		this.media = media;
		this.startTime = startTime;
		this.endTime = endTime;
		this.inTime = inTime;
		this.outTime = outTime;
	}

	public final MediaItem2 getMediaItem() {
		return media;
	}

	public final long getStartTime() {
		return startTime;
	}

	public final long getEndTime() {
		return endTime;
	}

	public final long getInTime() {
		return inTime;
	}

	public final long getOutTime() {
		return outTime;
	}

	/**
	 * The cut's own effects, in the order they are chained. For a sound cut the first one holds
	 * its volume and fades.
	 */
	public final List<SegmentEffectItem> getEffects() {
		return effects;
	}

	public final void setEffects(List<SegmentEffectItem> effects) {
		this.effects = (effects == null) ? Collections.<SegmentEffectItem>emptyList() : effects;
	}

	/**
	 * The Ken Burns regions of the cut, or null when it has none.
	 */
	public final Motion getMotion() {
		return motion;
	}

	public final void setMotion(Motion motion) {
		this.motion = motion;
	}

	/**
	 * The automatic Ken Burns zoom, used when the cut has no motion: in, or out when reversed.
	 */
	public final boolean isKenBurns() {
		return kenBurns;
	}

	public final boolean isKenBurnsReversed() {
		return kenBurnsReversed;
	}

	/**
	 * Its last decimal digit picks the pan direction of the automatic Ken Burns zoom.
	 */
	public final int getFrameDelay() {
		return frameDelay;
	}

	/**
	 * Never null; normal speed unless set.
	 */
	public final CutTiming getTiming() {
		return timing;
	}

	public final synchronized void setTiming(CutTiming timing) {
		this.timing = timing;
		this.timeMap = null;
	}

	public final synchronized TimeMap getTimeMap() {
		if (timeMap == null) {
			timeMap = new TimeMap(timing);
		}
		return timeMap;
	}

	/**
	 * The transition that leaves this cut, shared by every cut made from the same clip; null when
	 * the clip has none.
	 */
	public final Cut getTransitionCut() {
		return transitionCut;
	}

	public final void setTransitionCut(Cut transitionCut) {
		this.transitionCut = transitionCut;
	}

	@Override
	public String toString() {
		return "[" + getClass().getSimpleName() + " " + hashCode() + " " + media + ", time " + startTime + " ~ " + endTime
				+ ", source " + inTime + " ~ " + outTime + "]";
	}

	public static final class Transform {
		public static final int FLIP_HORIZONTAL = 2;
		/**
		 * FLIP_HORIZONTAL mirrors the picture; 0 leaves it.
		 */
		public int flip = 0;
		/**
		 * Clockwise degrees: 0, 90, 180 or 270.
		 */
		public int rotation = 0;
	}

	/**
	 * A pan and zoom from the begin region to the end region, each a part of the picture in 0..1
	 * coordinates.
	 */
	public static final class Motion {
		public final Region begin;
		public final Region end;

		public Motion(Region begin, Region end) {
			this.begin = begin;
			this.end = end;
		}

		public static final class Region {
			public final float left;
			public final float top;
			public final float right;
			public final float bottom;

			public Region(float left, float top, float right, float bottom) {
				this.left = left;
				this.top = top;
				this.right = right;
				this.bottom = bottom;
			}
		}
	}
}
