/*
 * Runnable that discards the active subpanel edit through EditorActivity and then runs the
 * activity's back handling.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import com.pribelio.videoslideshow.musicvideomaker.R;

final class EditorActivityDiscardRunnable implements Runnable {

    private final EditorActivity activity;
    private final int what;

    EditorActivityDiscardRunnable(final EditorActivity ea) {
        activity = ea;
        what = R.string.editor_message_confirm_discard_edit_subpanel_2;
    }

    @Override
    public final void run() {
        // what is fixed in the constructor, so this case always matches and, having no break,
        // falls through to default and calls onBackPressed after the discard.
        switch (what) {
            case R.string.editor_message_confirm_discard_edit_subpanel_2:
                EditorActivity.discardSubpanelEdit(activity);
            default:
                activity.onBackPressed();
                break;
        }
    }

}
