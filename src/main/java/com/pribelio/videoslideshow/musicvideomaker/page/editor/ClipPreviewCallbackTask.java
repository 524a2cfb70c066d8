package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import android.view.View;

public final class ClipPreviewCallbackTask implements Runnable {
    final TitleEditorPanel owner;
    final Runnable callback;

    public ClipPreviewCallbackTask(TitleEditorPanel owner, Runnable callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        View focusedItem = owner.anchorView;
        // Commits before clearing the fields, since commitEdit needs both clips.
        owner.commitEdit();
        owner.anchorView = null;
        owner.workingClip=null;
        owner.originalClip=null;

        owner.detachController();
        // INVISIBLE keeps both views in layout while hiding them.
        owner.resizeView.setVisibility(View.INVISIBLE);
        owner.previewImage.setVisibility(View.INVISIBLE);
        if(callback != null) {
            // The callback runs after editing has fully ended.
            callback.run();
        }
    }
}
