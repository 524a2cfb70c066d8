/*
 * Surface zoomed by ZoomTouchListener: reports its base size and receives the scaled, shifted
 * viewport.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

public abstract interface ViewportHost {
	public abstract int getWidth();

	public abstract int getHeight();

	public abstract void setZoomEnabled(boolean enabled);

	public abstract void setViewport(int left, int top, int width, int height);
}
