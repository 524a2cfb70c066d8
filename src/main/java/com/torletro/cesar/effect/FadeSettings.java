package com.torletro.cesar.effect;

/**
 * The fade-in and fade-out of a cut's sound.
 */
public final class FadeSettings {
	public final FadeRange fadeIn;
	public final FadeRange fadeOut;

	public FadeSettings(FadeRange fadeIn, FadeRange fadeOut) {
		this.fadeIn = fadeIn;
		this.fadeOut = fadeOut;
	}

	@Override
	public final String toString() {
		return "[FadeSettings in " + fadeIn + ", out " + fadeOut + "]";
	}
}
