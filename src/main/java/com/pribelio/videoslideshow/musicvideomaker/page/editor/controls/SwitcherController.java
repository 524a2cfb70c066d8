/*
 * Flips a ViewSwitcher between two child indices. A click on the switcher is relayed to the
 * displayed child; a click on the first child calls onHide and shows the second, and a click on
 * the second calls onShow and shows the first. update() re-syncs the display with
 * callbacks.isFirstShown(). With a null switcher or null callbacks the controller is disabled, so
 * no listeners are attached and view lookups return null.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

import android.view.View;
import android.widget.ViewSwitcher;

public class SwitcherController {
	public final ViewSwitcher switcher;
	public boolean enabled;
	protected final SwitcherCallbacks callbacks;
	private final int firstIndex;
	private final int secondIndex;

	public SwitcherController(SwitcherCallbacks callbacks) {
		// Yields a disabled controller, since switcher is null.
		this(null, callbacks, -1, -1);
	}

	public SwitcherController(ViewSwitcher switcher, SwitcherCallbacks callbacks, int firstIndex,
			int secondIndex) {
		this.switcher = switcher;
		this.callbacks = callbacks;
		this.firstIndex = firstIndex;
		this.secondIndex = secondIndex;

		this.enabled = switcher != null && callbacks != null;
		if (this.enabled) {
			this.switcher.setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					onSwitcherClick();
				}
			});
			getFirstView().setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					onHideClick(v);
				}
			});
			getSecondView().setOnClickListener(new View.OnClickListener() {
				@Override
				public final void onClick(View v) {
					onShowClick();
				}
			});
		}
	}

	public final View getFirstView() {
		return !this.enabled ? null : this.switcher.getChildAt(this.firstIndex);
	}

	public final View getSecondView() {
		return !this.enabled ? null : this.switcher.getChildAt(this.secondIndex);
	}

	private void showChild(int index) {
		if (this.enabled) {
			this.switcher.setDisplayedChild(index);
		}
	}

	protected final void showFirst() {
		showChild(this.firstIndex);
	}

	protected final void showSecond() {
		showChild(this.secondIndex);
	}

	/**
	 * Does nothing when disabled, so toggle and its callbacks are only reached with a switcher
	 * present.
	 */
	public final void update() {
		if (this.enabled) {
			toggle();
		}
	}

	protected void toggle() {
		if (this.callbacks.isFirstShown()) {
			showFirst();
			return;
		}

		showSecond();
	}

	protected void onSwitcherClick() {
		// The displayed child carries one of the two click listeners set in the constructor, so
		// this lands in onHideClick or onShowClick.
		this.switcher.getCurrentView().callOnClick();
	}

	protected void onHideClick(View v) {
		this.callbacks.onHide();
		showSecond();
	}

	protected void onShowClick() {
		this.callbacks.onShow();
		showFirst();
	}
}
