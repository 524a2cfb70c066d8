package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * One dot for each page of viewPager, the dot of the current page highlighted. With looping, the
 * adapter has one padding page at each end: the dots stand for the pages between them, and a
 * padding page lights the dot of the page it copies.
 */
public class CircleIndicator extends LinearLayout {
    public ViewPager viewPager;
    public boolean looping;
    /**
     * The dot lit last; -1 when none is.
     */
    public int lastPosition = -1;

    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            int count = getChildCount();
            if (count == 0) {
                return;
            }
            int dot = position;
            if (looping && viewPager.getAdapter().getCount() > count) {
                // Page 0 copies the last page and the page after the last copies the first.
                dot = position == 0 ? count - 1 : (position > count ? 0 : position - 1);
            }
            if (lastPosition >= 0 && lastPosition < count) {
                getChildAt(lastPosition).setSelected(false);
                getChildAt(lastPosition).setAlpha(0.4f);
            }
            getChildAt(dot).setSelected(true);
            getChildAt(dot).setAlpha(1f);
            lastPosition = dot;
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    };

    public CircleIndicator(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /**
     * Makes the dots again for the pages the adapter now has, none lit.
     */
    public void createIndicators() {
        removeAllViews();
        int count = viewPager.getAdapter().getCount();
        if (looping && count > 1) {
            count -= 2;
        }
        int size = (int) (6 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setColor(0xFFFFFFFF);
            dot.setBackground(circle);
            dot.setAlpha(0.4f);
            LayoutParams params = new LayoutParams(size, size);
            params.leftMargin = size / 2;
            params.rightMargin = size / 2;
            addView(dot, params);
        }
    }
}
