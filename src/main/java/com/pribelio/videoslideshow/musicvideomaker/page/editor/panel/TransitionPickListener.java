/*
 * Joins the sample list's selection callbacks with the transition callbacks into one listener
 * type, which the transition panel stores and notifies.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor.panel;

import com.pribelio.videoslideshow.musicvideomaker.page.editor.TransitionSlots;
import com.pribelio.videoslideshow.musicvideomaker.page.samples.SampleListAdapter;

public interface TransitionPickListener extends SampleListAdapter.SampleListListener, TransitionSlots.TransitionCallback {
}
