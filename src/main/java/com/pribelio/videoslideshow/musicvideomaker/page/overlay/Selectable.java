package com.pribelio.videoslideshow.musicvideomaker.page.overlay;

import android.view.View;

/**
 * A list row that can be selected: its selectable view shows while it is.
 */
public interface Selectable {
    View getSelectableView();
}
