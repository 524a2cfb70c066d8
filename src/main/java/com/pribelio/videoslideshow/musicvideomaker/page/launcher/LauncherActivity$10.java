package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

import android.support.v4.view.ViewPager;

/**
 * Keeps the banner in step with the top pager and pauses auto-scroll. The banner changes only
 * while the pager is settling (state 2), which follows a swipe or setCurrentItem.
 */
final class LauncherActivity$10 implements ViewPager.OnPageChangeListener {
    private int lastPosition;
    final LauncherActivity activity;

    LauncherActivity$10(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
        this.lastPosition = 0;
    }

    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public final void onPageSelected(int position) {
        int position2;
        boolean isScrollLeft = position > this.lastPosition;
        this.lastPosition = position;
        // Positions at count-2 or above wrap to banner 0: with 6 items, pages 4 and 5 both show
        // banner 0. Transition 2 is used when moving forward, 3 otherwise.
        if (this.activity.scrollState == 2) {
            if (position < 0) {
                position2 = this.activity.pagerAdapter.getItemCount() - 3;
            } else if (position >= this.activity.pagerAdapter.getItemCount() - 2) {
                position2 = 0;
            } else {
                position2 = position;
            }
            this.activity.showBannerItem(position2, isScrollLeft ? 2 : 3);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        this.activity.scrollState = state;
        // Dragging cancels the pending advance, and the return to idle schedules a new one 18 s
        // out.
        if (state == 1) {
            this.activity.handler.removeCallbacks(this.activity.autoScrollTask);
        } else if (state == 0) {
            this.activity.handler.removeCallbacks(this.activity.autoScrollTask);
            this.activity.handler.postDelayed(this.activity.autoScrollTask, 18000);
        }
    }
}
