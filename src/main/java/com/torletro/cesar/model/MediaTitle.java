package com.torletro.cesar.model;

import android.graphics.Bitmap;

import com.torletro.cesar.param.EffectDefinition;

/**
 * A title as a media item: its renderer, set up from the title clip, draws the text into one
 * bitmap of the output size, with its shadow and border.
 */
public final class MediaTitle extends MediaItem2 {
	public final TextRenderer renderer = new TextRenderer();
	private EffectDefinition effect = null;
	private Bitmap bitmap = null;
	private int width = 0;
	private int height = 0;

	public final void setEffect(EffectDefinition effect) {
		this.effect = effect;
		renderer.setEffect(effect);
	}

	/**
	 * The title template; its "BackgroundTexture" param, if any, is drawn under the text.
	 */
	public final EffectDefinition getEffect() {
		return effect;
	}

	/**
	 * A new size drops the bitmap drawn for the old one.
	 */
	public final synchronized void setSize(int width, int height) {
		if (width != this.width || height != this.height) {
			this.width = width;
			this.height = height;
			renderer.setSize(height, width);
			bitmap = null;
		}
	}

	public final int getBitmapCount() {
		return 1;
	}

	/**
	 * One group: the shadow is in the bitmap already.
	 */
	public final int getGroupCount() {
		return 1;
	}

	/**
	 * The bitmap holds the title's own colours, so it is drawn as it is, not tinted.
	 */
	public final boolean isAlphaBlend() {
		return false;
	}

	/**
	 * The title drawn at the current size; drawn once and kept until the size changes.
	 */
	public final synchronized Bitmap getBitmap(int index, boolean alphaBlend) {
		if (bitmap == null) {
			bitmap = renderer.render();
		}
		return bitmap;
	}

	@Override
	public final String toString() {
		return "[MediaTitle " + this.hashCode() + " " + ((effect == null) ? "" : effect.resourceName) + "]";
	}
}
