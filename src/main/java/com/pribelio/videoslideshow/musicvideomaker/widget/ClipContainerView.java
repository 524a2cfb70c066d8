/*
 * A RelativeLayout that keeps a playhead child, found by id after inflation, at a fraction between
 * 0 and 1 of its padded inner width. setPlayheadPosition stores the clamped fraction and requests
 * layout. onLayout then centers the playhead on the computed x.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.pribelio.videoslideshow.musicvideomaker.R;

public class ClipContainerView extends RelativeLayout
{

    /**
     * 0 is the start of the padded area and 1 is its end.
     */
    private float playheadFraction;
    private View playheadView;

    public ClipContainerView(Context context)
    {
        super(context, null);
        playheadFraction = 0.0F;
        playheadView = null;
    }

    public ClipContainerView(Context context, AttributeSet attrset)
    {
        super(context, attrset, 0);
        playheadFraction = 0.0F;
        playheadView = null;
    }

    public ClipContainerView(Context context, AttributeSet attrset, int i)
    {
        super(context, attrset, i);
        playheadFraction = 0.0F;
        playheadView = null;
    }

    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // Looked up once here. It stays null if no child has this id, and onLayout then skips
        // positioning.
        playheadView = findViewById(R.id.timeline_playhead_container);
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        super.onLayout(changed, left, top, right, bottom);
        if(playheadView != null)
        {
            // Half the playhead's width is subtracted so that its center, not its left edge, sits
            // on the position.
            float f = playheadView.getMeasuredWidth() * 0.5F;
            playheadView.setX(computePlayheadX(left, right) - f);
        }
    }

    /**
     * Only right minus left matters. With width 1000, padding 50 on each side and fraction 0.25,
     * the inner width is 900 and the result is 50 + 225 = 275, relative to this view.
     */
    private float computePlayheadX(int left, int right)
    {
        int ll = (right - getPaddingEnd()) - left;
        int innerwidth = ll - getPaddingStart();
        return innerwidth * 1.0F * playheadFraction + (float)getPaddingStart();
    }

    public float getPlayheadCenterX()
    {
        return computePlayheadX(getLeft(), getRight());
    }

    public float getPlayheadPosition()
    {
        return playheadFraction;
    }

    public void setPlayheadPosition(float fraction)
    {
        // Values outside 0 to 1 are clamped, so 1.3 is stored as 1 and -0.2 as 0.
        playheadFraction = Math.min(Math.max(fraction, 0.0F), 1.0F);
        requestLayout();
    }

    public void setPlayheadVisible(boolean visible)
    {
        // 0 is visible and 4 is invisible. An invisible playhead still keeps its place in layout.
        playheadView.setVisibility(visible ? 0 : 4);
    }

    public int getInnerWidth()
    {
        return (getWidth() - getPaddingEnd()) - getPaddingStart();
    }

    public View getPlayheadView()
    {
        return playheadView;
    }
}
