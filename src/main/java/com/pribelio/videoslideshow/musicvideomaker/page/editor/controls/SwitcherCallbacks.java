/*
 * Tells a switcher which child to show and receives its hide and show clicks.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

public abstract interface SwitcherCallbacks {
	public abstract boolean isFirstShown();

	public abstract void onHide();

	public abstract void onShow();
}
