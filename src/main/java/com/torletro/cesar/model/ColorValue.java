package com.torletro.cesar.model;

/**
 * An ARGB colour as Android's Color packs it.
 */
public final class ColorValue {
	public final int value;

	public ColorValue(int value) {
		this.value = value;
	}
}
