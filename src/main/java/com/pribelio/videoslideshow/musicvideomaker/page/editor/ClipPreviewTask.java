package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipCopier;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;

/** 开始编辑标题的任务 */
public final class ClipPreviewTask implements Runnable {
    final TitleEditorPanel owner;
    final View anchor;
    final TextClip clip;
    final boolean force;

    public ClipPreviewTask(TitleEditorPanel owner, View anchor, TextClip clip) {
        this.owner = owner;
        this.anchor = anchor;
        this.clip = clip;
        // Always true, so every run replaces the working clip.
        this.force = true;
    }

    @Override
    public final void run() {
        if(owner.workingClip==null || force) {
            // Commits the previous clip's edits before switching, so they reach its original.
            if (force && owner.anchorView != null && owner.workingClip != null) {
                // commit working clip info
                owner.commitEdit();
                owner.anchorView = null;
                owner.originalClip=null;
                owner.workingClip=null;
            }

            owner.anchorView = anchor;
            owner.originalClip = clip;
            // Edits go to a copy, and the original changes only on commit.
            owner.workingClip = (TextClip) ClipCopier.copyClip(clip);
        }

        if(owner.workingClip!=null) {
            owner.detachController();

            // A fresh controller is always bound to the new working clip.
            owner.controller = owner.new TextOverlayController(owner.anchorView, owner.workingClip);
            owner.resizeView.setVisibility(View.VISIBLE);
            owner.previewImage.setVisibility(View.VISIBLE);
        }
    }
}
