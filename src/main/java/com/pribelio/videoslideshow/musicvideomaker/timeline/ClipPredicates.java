/*
 * Decides whether a clip counts as enabled by checking its runtime class.
 */
package com.pribelio.videoslideshow.musicvideomaker.timeline;

public final class ClipPredicates {
    /**
     * Whether the clip is enabled
     */
    public static boolean isEnabledClip(Clip clip) {
        boolean retVal = false;
        // VideoClip is tested before MediaClip, so a video clip is judged only through Enableable;
        // any other class, or null, gives false.
        if (clip instanceof VideoClip) {
            if (clip instanceof Enableable && ((Enableable) clip).isEnabled()) {
                retVal = true;
            }
        } else if (clip instanceof MediaClip) {
            retVal = ((MediaClip) clip).isEnabled();
        }
        return retVal;
    }
}
