/*
 * Timeline clip view that stops its selected and pressed states from reaching its child views.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TrackClipView extends TimelineScalableView {

    public TrackClipView(Context context) {
        this(context, null, 0);
    }

    public TrackClipView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Empty, so selecting this clip does not mark its children selected.
     */
    @Override
    public void dispatchSetSelected(boolean selected) {

    }

    /**
     * Empty, so pressing the clip does not show its children as pressed.
     */
    @Override
    public void dispatchSetPressed(boolean pressed) {
    }
}
