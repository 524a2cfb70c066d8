/*
 * Callback a panel passes to PanelHost.onSelected on resume; onPause passes null instead.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

public interface EditorRefreshListener {
    void onRefresh();
}
