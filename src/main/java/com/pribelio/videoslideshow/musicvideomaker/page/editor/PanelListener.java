/*
 * Open and close notifications a panel registers with the host through addPanelListener while
 * resumed.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

public interface PanelListener {
    public void onPanelOpen();
    public void onPanelClose();
}
