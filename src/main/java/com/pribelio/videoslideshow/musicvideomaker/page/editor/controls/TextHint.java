/*
 * Shows and hides a TextView label with fade animations; with a null view every call returns
 * early. The fields are package-private, so other controls here can read enabled and set the text
 * directly.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.controls;

import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;

public final class TextHint {
	TextView view;
	boolean enabled;

	public TextHint(TextView view) {
		this.view = view;
		this.enabled = view != null;
	}

	public final void hide() {
		if (!this.enabled) {
			return;
		}

		// Only a visible label fades out, so repeated hide calls do not replay the animation.
		if (this.view.getVisibility() == View.VISIBLE) {
			this.view.setVisibility(View.GONE);
			this.view.startAnimation(AnimationUtils.loadAnimation(this.view.getContext(), R.anim.fadeout));
		}
	}

	public final void show(String text) {
		if (!this.enabled) {
			return;
		}

		// Fades in only from a hidden state; while the label is visible, show just replaces the
		// text, so rapid updates do not restart the animation.
		if ((this.view.getVisibility() == View.INVISIBLE) || (this.view.getVisibility() == View.GONE)) {
			this.view.clearAnimation();
			this.view.setVisibility(View.VISIBLE);
			this.view.startAnimation(AnimationUtils.loadAnimation(this.view.getContext(), R.anim.fadein));
		}
		this.view.setText(text);
	}
}
