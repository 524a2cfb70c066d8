/*
 * ViewPager whose swiping can be turned off: after setPagingEnabled(false), both touch handling
 * and interception return false. Paging starts enabled.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // The short-circuit skips the superclass entirely while disabled, so the pager never sees
        // those events.
        return this.pagingEnabled && super.onTouchEvent(ev);
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return this.pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
