/*
 * Click listener holding an EditorActivity that forwards any click to its onBackPressed, so the
 * clicked view acts like the back action.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import android.view.View;

final class EditorActivityBackClickListener implements View.OnClickListener {

    private final EditorActivity activity;

    EditorActivityBackClickListener(final EditorActivity editorActivity) {
        activity = editorActivity;
    }

    @Override
    public final void onClick(final View view) {
        activity.onBackPressed();
    }
}
