/*
 * Copies any Clip through its own clone override, so each subclass decides how deep the copy goes.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

/**
 * Try to share the clip-cloning logic across objects.
 */
public final class ClipCopier {
    public static Clip copyClip(Clip sourceClip) {
        Clip result = null;
        try {
            // A null source gives null without calling clone.
            result = (sourceClip == null) ? null : (Clip) sourceClip.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return result;
    }
}
