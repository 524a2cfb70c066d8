/*
 * Makes a ViewPager wrap around: the first and last pages are copies, and once scrolling settles
 * on one of them the pager jumps, without animation, to the real page it copies. Events reach the
 * optional listener with positions lowered by one, so they match banner indices.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.support.v4.view.ViewPager;

public final class LauncherPageChangeListener implements ViewPager.OnPageChangeListener {
    ViewPager viewPager;
    ViewPager.OnPageChangeListener listener;
    private int scrollState = ViewPager.SCROLL_STATE_IDLE;

    public LauncherPageChangeListener(ViewPager vp) {
        viewPager = vp;
        // Item 1 is the first real page, since item 0 is the wrap copy.
        viewPager.setCurrentItem(1, false);
    }

    @Override
    public final void onPageSelected(int position) {
        if (listener != null) {
            listener.onPageSelected(position - 1);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        scrollState = state;
        if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
            final int currentItem = viewPager.getCurrentItem();
            // The 20 ms delay lets the settle finish first. With a count of 4, landing on 0 jumps
            // to 2 and landing on 3 jumps to 1.
            viewPager.postDelayed(new Runnable() {
                public final void run() {
                    int lastVisiblePosition = viewPager.getAdapter().getCount() - 1;
                    if (currentItem == 0) {
                        viewPager.setCurrentItem(lastVisiblePosition - 1, false);
                    } else if (currentItem == lastVisiblePosition) {
                        viewPager.setCurrentItem(1, false);
                    }
                }
            }, 20);
        }
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
        }
    }
}
