/*
 * Pairs a TextView with a HideBase runnable whose hide() cancels any pending hide post on the
 * inherited handler, takes the view out of layout and plays the fade-out animation. enabled
 * records whether a view was given.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.overlay.HideBase;

public final class FadeOutHint {
	public final FadeOutRunnable fadeOut;
	public final TextView textView;
	public boolean enabled;

	public FadeOutHint(TextView textView) {
		this.fadeOut = new FadeOutRunnable();
		this.textView = textView;
		this.enabled = textView != null;
	}

	public final class FadeOutRunnable
			extends HideBase {
		private final int delay = 1000;

		private FadeOutRunnable() {
		}

		@Override
		public final void hide() {
			// Drops a queued hideRunnable so a delayed hide cannot fire again after this one.
			handler.removeCallbacks(hideRunnable);
			FadeOutHint.this.textView.setVisibility(View.GONE);
			FadeOutHint.this.textView.startAnimation(AnimationUtils.loadAnimation(App.getContext(), R.anim.fadeout));
		}
	}
}
