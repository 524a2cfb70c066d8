/*
 * Binds children 0 and 1 of a ViewSwitcher to a host that also supplies the editor. Hide clicks
 * take effect only when the editor can seek, and show clicks only when it is enabled. Each one
 * switches which child is clickable, so only the displayed child reacts. After a hide, the second
 * child is displayed but left INVISIBLE until a switcher click makes it visible.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

import android.view.View;
import android.widget.ViewSwitcher;

import com.pribelio.videoslideshow.musicvideomaker.page.editor.ProgressListener;

public final class SwitcherPanel extends SwitcherController {
	private SwitcherHost host;

	public SwitcherPanel(ViewSwitcher switcher, SwitcherHost host) {
		super(switcher, host, 0, 1);
		this.host = host;
	}

	@Override
	protected final void toggle() {
		if (this.callbacks.isFirstShown()) {
			// With two children, showNext wraps from index 1 back to 0, so the first child ends up
			// displayed.
			if (this.switcher.getCurrentView() == getSecondView()) {
				this.switcher.showNext();
			}
			getSecondView().clearAnimation();
			getFirstView().clearAnimation();
			return;
		}

		showSecond();
	}

	@Override
	protected final void onSwitcherClick() {
		// Restores the child that onHideClick left INVISIBLE before relaying the click.
		this.switcher.getCurrentView().setVisibility(View.VISIBLE);
		this.switcher.getCurrentView().callOnClick();
	}

	@Override
	public final void onHideClick(View v) {
		ProgressListener e = this.host.getEditor();
		if (e == null || !e.canSeek()) {
			return;
		}

		this.callbacks.onHide();

		getFirstView().setClickable(false);
		getSecondView().setClickable(true);
		getSecondView().setPressed(false);
		getSecondView().clearAnimation();
		showSecond();
		getSecondView().clearAnimation();
		getSecondView().setVisibility(View.INVISIBLE);
	}

	@Override
	protected final void onShowClick() {
		ProgressListener e = this.host.getEditor();
		if (e == null || !e.isEnabled()) {
			return;
		}

		this.callbacks.onShow();

		getFirstView().setClickable(true);
		getFirstView().setPressed(false);
		getSecondView().setClickable(false);
		getFirstView().clearAnimation();
		showFirst();
	}

	public interface SwitcherHost
			extends SwitcherCallbacks {
		ProgressListener getEditor();
	}
}
