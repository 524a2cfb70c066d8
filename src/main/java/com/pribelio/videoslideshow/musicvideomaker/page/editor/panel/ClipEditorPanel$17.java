package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipTiming;

final class ClipEditorPanel$17 implements View.OnClickListener {
	final ClipEditorPanel this$0;

	ClipEditorPanel$17(ClipEditorPanel paramClipEditorPanel) {
		this.this$0 = paramClipEditorPanel;
	}

	@Override
	public final void onClick(View paramView) {
		if (!this.this$0.busy) {
			// Adds a clip only when the layer is empty and the pending view is INVISIBLE, so
			// repeated taps cannot stack clips.
			if ((this.this$0.layer.getClips().length == 0)
					&& (this.this$0.pendingView != null)
					&& (this.this$0.pendingView.getVisibility() == 4)) {
				this.this$0.addButton.setEnabled(false);
				this.this$0.removeButton.setEnabled(true);
				// The new timing copies the panel clip's in and out points.
				ClipTiming localClipTiming = new ClipTiming();
				localClipTiming.inTimeUs = this.this$0.clip.inTimeUs;
				localClipTiming.outTimeUs = this.this$0.clip.outTimeUs;
				this.this$0.layer.addClip(localClipTiming);
				ClipEditorPanel.onClipAdded(this.this$0);
				this.this$0.duration = this.this$0.clip.getDuration();
				this.this$0.updateState();
				this.this$0.refreshViews();
			}
		}
	}
}
