package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

final class ClipEditorPanel$13 implements Runnable {
	final ClipEditorPanel this$0;

	ClipEditorPanel$13(ClipEditorPanel paramClipEditorPanel) {
		this.this$0 = paramClipEditorPanel;
	}

	/**
	 * Toggles the panel, collapsing it when expanded and expanding it otherwise.
	 */
	@Override
	public final void run() {
		if (this.this$0.expanded) {
			this.this$0.collapse();
			return;
		}
		this.this$0.expand();
	}
}
