package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

final class ClipEditorPanel$7 implements Runnable {
	final ClipEditorPanel this$0;

	ClipEditorPanel$7(ClipEditorPanel paramClipEditorPanel) {
		this.this$0 = paramClipEditorPanel;
	}

	/**
	 * Refreshes the timeline through the panel's static update hook.
	 */
	@Override
	public final void run() {
		ClipEditorPanel.updateTimeline(this.this$0);
	}
}
