package com.pribelio.videoslideshow.musicvideomaker.page.editor.state;

import com.pribelio.videoslideshow.musicvideomaker.timeline.RoiEffect;

/**
 * State for one media RoiEffect with its timing, flags and count; fields start at null, zero or
 * false.
 */
public final class ProjectState extends EditorState {
    public RoiEffect media;
    public long timestamp;
    public long duration;
    public boolean modified;
    public boolean selected;
    public boolean visible;
    public int count;
    /**
     * The clip has time shifts (action effects), which a trim drops.
     */
    public boolean hasAeConflict;
    /**
     * Titles or stickers lie over or after the clip, so changing its length moves them.
     */
    public boolean hasTitleConflict;
    public boolean rotated;
}
