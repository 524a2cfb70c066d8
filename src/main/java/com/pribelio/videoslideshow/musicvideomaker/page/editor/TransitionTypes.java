/*
 * Works out a layout type number and a flipped flag from the first clips of layers 1 and 3 of a
 * ProjectEditor. resolveType returns them together in a TransitionType. applyTransition changes
 * the editor only for type 2, by swapping its layers.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import com.pribelio.videoslideshow.musicvideomaker.timeline.Clip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ClipUtils;
import com.pribelio.videoslideshow.musicvideomaker.timeline.MediaClip;
import com.pribelio.videoslideshow.musicvideomaker.timeline.ProjectEditor;
import com.pribelio.videoslideshow.musicvideomaker.timeline.TextClip;

public final class TransitionTypes {

    public static final class TransitionType {
        public int type;
        public boolean flipped;

        public TransitionType(int type, boolean flipped) {
            this.type = type;
            this.flipped = flipped;
        }
    }

    private static final String typeNames[] = {
        "unset",
        "1_Title_2_Sticker",
        "1_Sticker_2_Title",
    };

    /**
     * Without an editor, the given type is returned unflipped.
     */
    public static TransitionType resolveType(int type, ProjectEditor editor, boolean first) {
        if (editor == null) {
            return new TransitionType(type, false);
        }

        int typeRet = type;
        boolean swapRet = false;

        // First clips of layers 1 and 3
        int tokenCount = editor.getClipCount(1);
        int extraCount = editor.getClipCount(3);
        // A layer with no clips gives null.
        Clip token = tokenCount > 0 ? editor.getClipAt(1, 0).clip : null;
        Clip extra = extraCount > 0 ? editor.getClipAt(3, 0).clip : null;

        // When first is set, having no clip in either layer gives 0. A MediaClip in layer 3 with
        // layer 1 empty gives 2, flipped unless the given type was already 2. A TextClip in layer
        // 1 with layer 3 empty gives 1. Any other mix keeps the given type.
        if (first) {
            if (token != null || extra != null) {
                if (token == null && (extra instanceof MediaClip)) {
                    if (type == 2) {
                        swapRet = false;
                    } else {
                        swapRet = true;
                    }
                    typeRet = 2;
                } else if (token instanceof TextClip && extra == null) {
                    typeRet = 1;
                }
            } else {
                typeRet = 0;
                swapRet = false;
            }
        } else {
            // Otherwise, only type 0 is resolved. A TextClip in layer 1 with a MediaClip in layer
            // 3 gives 1, and the reverse gives 2. A single filled layer gives 1 for text and 2 for
            // media, flipped when that clip is in layer 3. Two empty layers give 0.
            if (type == 0) {
                if (token instanceof TextClip && extra instanceof MediaClip) {
                    typeRet = 1;
                } else if (token instanceof MediaClip && extra instanceof TextClip) {
                    typeRet = 2;
                } else if (token != null || extra != null) {
                    if (extra == null) {
                        if (token instanceof TextClip) {
                            typeRet = 1;
                        } else if (token instanceof MediaClip) {
                            typeRet = 2;
                        }
                    }
                    else if (token == null) {
                        if (extra instanceof TextClip) {
                            typeRet = 1;
                            swapRet = true;
                        } else if (extra instanceof MediaClip) {
                            typeRet = 2;
                            swapRet = true;
                        }
                    }
                } else {
                    typeRet = 0;
                }
            }
        }
        return new TransitionType(typeRet, swapRet);
    }

    /**
     * Only type 2 changes the editor, through ClipUtils.swapLayers.
     */
    public static void applyTransition(int type, ProjectEditor editor) {
        if (type == 2) {
            ClipUtils.swapLayers(editor);
        }
    }
}
