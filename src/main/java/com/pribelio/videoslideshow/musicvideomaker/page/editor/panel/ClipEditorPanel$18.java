package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import android.view.View;

final class ClipEditorPanel$18 implements View.OnClickListener {
	final ClipEditorPanel this$0;

	ClipEditorPanel$18(ClipEditorPanel paramClipEditorPanel) {
		this.this$0 = paramClipEditorPanel;
	}

	@Override
	public final void onClick(View paramView) {
		// Acts only while the pending view is VISIBLE, and hiding it lets the add button work
		// again.
		if ((this.this$0.pendingView != null)
				&& (this.this$0.pendingView.getVisibility() == 0)) {
			this.this$0.addButton.setEnabled(true);
			this.this$0.removeButton.setEnabled(false);
			this.this$0.pendingView.setVisibility(4);
			// This guard keeps remove(0) off an empty clip list.
			if (this.this$0.layer.getClips().length > 0) {
				this.this$0.layer.clips.remove(0);
			}
			ClipEditorPanel.onClipRemoved(this.this$0);
		}
	}
}
