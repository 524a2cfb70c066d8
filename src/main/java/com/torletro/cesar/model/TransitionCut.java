package com.torletro.cesar.model;

import com.torletro.cesar.param.EffectDefinition;

/**
 * A transition on the timeline: it has no media of its own and blends the two cuts of its
 * CutGroup with its effect from startTime to endTime. The outgoing cuts point at it through
 * getTransitionCut.
 */
public final class TransitionCut extends Cut {
	public final EffectDefinition effect;

	public TransitionCut(EffectDefinition effect, long startTime, long endTime) {
		super(null, startTime, endTime, 0L, endTime - startTime);
		this.effect = effect;
	}
}
