package com.pribelio.videoslideshow.musicvideomaker.page.editor.state;

/**
 * Abstract, so every instance is one of its subclasses.
 */
public abstract class EditorState {
    // common base of the editor state types
}
