/*
 * Editor state holding one on/off flag, enabled, and nothing else.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.state;

public final class ToggleState extends EditorState {
    public boolean enabled;
}
