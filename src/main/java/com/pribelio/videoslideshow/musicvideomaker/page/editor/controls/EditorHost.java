/*
 * Lets editor controls reach the shared zoom listener, text hint and switcher wiring.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

public interface EditorHost {
	ZoomTouchListener getZoomController();

	TextHint getHint();

	void bindSwitcher(SwitcherController sc);

	SwitcherCallbacks getSwitcherCallbacks();
}
