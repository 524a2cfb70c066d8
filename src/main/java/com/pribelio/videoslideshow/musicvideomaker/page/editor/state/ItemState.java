/*
 * Editor state that carries a single RoiEffect item and no other data.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.state;

import com.pribelio.videoslideshow.musicvideomaker.timeline.RoiEffect;

public final class ItemState extends EditorState {
    public RoiEffect item;
}
