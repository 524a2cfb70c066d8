package com.torletro.cesar.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Cuts the streams of a Movie into Segments: spans of time in which the same cuts play.
 */
public final class TrackSplitter {
	private TrackSplitter() {
	}

	/**
	 * Returns one segment list per stream, in the same order (the video stream first, then the
	 * audio stream). A null or empty stream gives an empty list.
	 */
	public static List<List<Segment>> splitTracks(List<MediaStream> streams) {
		final List<List<Segment>> result = new ArrayList<List<Segment>>(streams.size());
		for (int i = 0; i < streams.size(); i++) {
			result.add(split(streams.get(i), i == 0));
		}
		return result;
	}

	/**
	 * Segments run back to back from 0 to the end of the last cut; a gap gives an empty segment.
	 * They break wherever a cut or a transition starts or ends, except inside a transition: a
	 * transition draws its progress over one whole segment, so it is never split.
	 */
	private static List<Segment> split(MediaStream stream, boolean video) {
		final List<StreamContent> layers = new ArrayList<StreamContent>();
		if (stream != null) {
			for (StreamItem item : stream.items) {
				if (item != null && item.content != null) {
					layers.add(item.content);
				}
			}
		}
		final TreeSet<Long> bounds = new TreeSet<Long>();
		final List<Cut> transitions = new ArrayList<Cut>();
		for (StreamContent layer : layers) {
			for (Cut cut : allCuts(layer)) {
				bounds.add(cut.getStartTime());
				bounds.add(cut.getEndTime());
			}
			for (CutGroup group : layer.cutGroups) {
				final Cut transition = transitionOf(group);
				if (transition != null) {
					transitions.add(transition);
					bounds.add(transition.getStartTime());
					bounds.add(transition.getEndTime());
				}
			}
		}
		if (bounds.isEmpty()) {
			return new ArrayList<Segment>();
		}
		bounds.add(0L);
		for (Cut transition : transitions) {
			bounds.removeAll(new ArrayList<Long>(bounds.subSet(transition.getStartTime(), false, transition.getEndTime(), false)));
		}
		final List<Segment> segments = new ArrayList<Segment>();
		Long start = null;
		for (Long end : bounds) {
			if (start != null && start < end) {
				segments.add(buildSegment(layers, start, end, video));
			}
			start = end;
		}
		return segments;
	}

	private static Segment buildSegment(List<StreamContent> layers, long start, long end, boolean video) {
		final Segment segment = new Segment(start, end);
		for (StreamContent layer : layers) {
			final List<SegmentEffectItem> layerEffects = effectsIn(layer.segments, start, end);
			final List<SegmentItem> layerItems = new ArrayList<SegmentItem>();
			final List<SegmentCut> cuts = new ArrayList<SegmentCut>();
			for (Cut cut : allCuts(layer)) {
				if (cut.getStartTime() < end && cut.getEndTime() > start) {
					cuts.add(new SegmentCut(cut, Math.max(start, cut.getStartTime()), Math.min(end, cut.getEndTime()),
							video ? null : layerEffects));
				}
			}
			layerItems.addAll(cuts);
			for (CutGroup group : layer.cutGroups) {
				final TransitionCut transition = transitionOf(group);
				if (transition == null || transition.getStartTime() >= end || transition.getEndTime() <= start) {
					continue;
				}
				final List<SegmentItem> joined = new ArrayList<SegmentItem>();
				for (Cut cut : group.cuts) {
					final SegmentCut segmentCut = find(cuts, cut);
					if (segmentCut != null) {
						joined.add(segmentCut);
					}
				}
				if (joined.size() == group.cuts.size()) {
					layerItems.removeAll(joined);
					layerItems.add(new SegmentEffect(transition.effect, joined));
				}
			}
			segment.items.addAll(cuts);
			if (video) {
				// Each item still on top of the layer, a cut or a transition, is blended onto the
				// layers below by each of the layer's effects.
				for (SegmentItem item : layerItems) {
					if (item instanceof SegmentEffect) {
						segment.items.add(item);
					}
				}
				for (SegmentEffectItem effectItem : layerEffects) {
					for (SegmentItem item : layerItems) {
						segment.items.add(new SegmentBlending(effectItem.effect, Collections.singletonList(item)));
					}
				}
			}
		}
		return segment;
	}

	private static List<Cut> allCuts(StreamContent layer) {
		final List<Cut> cuts = new ArrayList<Cut>(layer.track1.cuts);
		cuts.addAll(layer.track2.cuts);
		Collections.sort(cuts, (a, b) -> Long.compare(a.getStartTime(), b.getStartTime()));
		return cuts;
	}

	private static TransitionCut transitionOf(CutGroup group) {
		final Cut transition = group.cuts.isEmpty() ? null : group.cuts.get(0).getTransitionCut();
		return (transition instanceof TransitionCut) ? (TransitionCut) transition : null;
	}

	private static List<SegmentEffectItem> effectsIn(List<SegmentEffectItem> effects, long start, long end) {
		final List<SegmentEffectItem> result = new ArrayList<SegmentEffectItem>();
		if (effects != null) {
			for (SegmentEffectItem item : effects) {
				if (item.startTime < end && item.endTime > start) {
					result.add(item);
				}
			}
		}
		return result;
	}

	private static SegmentCut find(List<SegmentCut> cuts, Cut cut) {
		for (SegmentCut segmentCut : cuts) {
			if (segmentCut.cut == cut) {
				return segmentCut;
			}
		}
		return null;
	}
}
