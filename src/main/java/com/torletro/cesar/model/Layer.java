package com.torletro.cesar.model;

import com.torletro.cesar.param.EffectDefinition;

public final class Layer {
	private Layer() {
	}

	/**
	 * A layer effect (a transition) can be drawn when it exists and its definition is enabled.
	 */
	public static boolean isValid(EffectDefinition effect) {
		return effect != null && effect.enabled;
	}
}
