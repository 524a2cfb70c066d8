package com.pribelio.videoslideshow.musicvideomaker.timeline;

/**
 * An indicator to mark a clip is enable or not
 */
public interface Enableable {
    /**
     * ClipPredicates consults this only for clips that are VideoClip instances.
     */
    boolean isEnabled();
}
