/*
 * Opens and closes the transition picker for a given transition, and reports whether the panel bar
 * accepts input.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import com.pribelio.videoslideshow.musicvideomaker.timeline.Transition;

public interface TransitionPanelHost {
    void showTransitionPanel(long duration, Transition transition, TransitionPickListener listener);

    boolean isBottomBarEnabled();

    void hideTransitionPanel();
}
