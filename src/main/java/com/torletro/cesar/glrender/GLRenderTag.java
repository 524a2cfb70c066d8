package com.torletro.cesar.glrender;

/**
 * Marker interface.
 */
public interface GLRenderTag {
}
