/*
 * Play/pause switcher for the title panel: when a title is selected, the hide click first closes
 * the selection and edit session and passes the normal hide action on to the session's callback.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import android.view.View;
import android.widget.ViewSwitcher;

import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.SwitcherCallbacks;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.SwitcherController;

final class TitlePlayPauseController extends SwitcherController {

    private final TitleEditorPanel panel;

    TitlePlayPauseController(final TitleEditorPanel panel, final ViewSwitcher switcher,
                             final SwitcherCallbacks callbacks) {
        super(switcher, callbacks, 0, 1);
        this.panel = panel;
    }

    @Override
    protected void onHideClick(final View view) {
        // With nothing selected the normal hide action runs at once.
        if (panel.selectedView == null || !panel.selectedView.isSelected()) {
            super.onHideClick(view);
        } else {
            if (panel.selectedView != null) {
                panel.selectedView.setSelected(false);
                panel.host.onDismiss();
                // Here the parent's hide action is handed to clearPending as its callback instead
                // of being called directly.
                panel.clearPending(new Runnable() {
                    @Override
                    public void run() {
                        TitlePlayPauseController.super.onHideClick(view);
                    }
                });
                TitleEditorPanel.bindTitle(panel.selectedView);
            }
            panel.trimIndicator.setVisibility(View.GONE);
            panel.trimIndicator.reset();
            panel.selectedView = null;
        }
    }
}
