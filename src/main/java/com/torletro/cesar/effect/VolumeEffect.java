package com.torletro.cesar.effect;

/**
 * Gain of a cut or of a whole track, with its fades. Held in SegmentEffectItem.volume.
 */
public final class VolumeEffect {
	/**
	 * 1.0 keeps the level, 0.5 halves it.
	 */
	public final double value;
	public final FadeSettings fadeSettings;

	/**
	 * Fade times are source times from the cut's in-point; a begin of -1 means that fade is off,
	 * so (v, -1, 0, -1, 0) is a plain gain.
	 */
	public VolumeEffect(float value, long fadeInBegin, long fadeInEnd, long fadeOutBegin, long fadeOutEnd) {
		this.value = value;
		this.fadeSettings = new FadeSettings(new FadeRange(fadeInBegin, fadeInEnd), new FadeRange(fadeOutBegin, fadeOutEnd));
	}

	@Override
	public final String toString() {
		return "[VolumeEffect " + value + " " + fadeSettings + "]";
	}
}
