/*
 * No-op PanelListener base, so subclasses override only the callback they need.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

public abstract class SimplePanelListener implements PanelListener {
    @Override
    public void onPanelOpen() {
    }

    @Override
    public void onPanelClose() {
    }
}
