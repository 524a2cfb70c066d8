/*
 * Player operations a panel host exposes, plus progress and panel listener slots that
 * BaseEditorFragment fills in onResume and clears in onPause.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import com.pribelio.videoslideshow.musicvideomaker.page.editor.controls.PlaybackCallbacks;

/**
 * setProgressListener and addPanelListener receive null while no panel is resumed.
 */
public interface EditorPlayer extends PlaybackCallbacks {
    public void setProgressListener(ProgressListener listener);
    public void addPanelListener(PanelListener listener);
    public long getCurrentPosition();
    public long getDuration();
    public long getStartPosition();
    public void play();
    public void pause();
}
