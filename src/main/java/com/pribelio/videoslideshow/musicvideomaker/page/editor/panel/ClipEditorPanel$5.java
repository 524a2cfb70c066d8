package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

final class ClipEditorPanel$5 implements Runnable {
	final ClipEditorPanel this$0;

	ClipEditorPanel$5(ClipEditorPanel paramClipEditorPanel) {
		this.this$0 = paramClipEditorPanel;
	}

	/**
	 * Refreshes the player through the panel's static update hook.
	 */
	@Override
	public final void run() {
		ClipEditorPanel.updatePlayer(this.this$0);
	}
}
