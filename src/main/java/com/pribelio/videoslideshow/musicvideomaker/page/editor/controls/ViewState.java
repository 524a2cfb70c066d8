/*
 * Holds a view; enabled is false when the view is null.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

import android.view.View;

public final class ViewState {
	private final View view;
	private boolean enabled;

	public ViewState(View view) {
		this.view = view;
		this.enabled = view != null;
	}
}
