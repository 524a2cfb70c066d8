/*
 * Base for timeline clip views whose right edge, used to size the timeline content, can come from
 * a ScalableBroker instead of the laid-out position.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public abstract class TimelineScalableView extends RelativeLayout {
    static final String TAG = TimelineScalableView.class.getSimpleName();

    /**
     * Supplies edges for a given view; computeScaledRight is what getScaledRight delegates to.
     */
    public interface ScalableBroker {
        long[] getScaledBounds(View view);

        long computeScaledRight(View view);
    }

    ScalableBroker broker;

    public TimelineScalableView(Context context) {
        this(context, null, 0);
    }

    public TimelineScalableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelineScalableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setScalableBroker(ScalableBroker broker) {
        this.broker = broker;
    }

    /**
     * Without a broker this falls back to the laid-out right edge in the parent's pixel
     * coordinates.
     */
    protected long getScaledRight() {
        if (broker != null) {
            return broker.computeScaledRight(this);
        }
        return getRight();
    }
}
