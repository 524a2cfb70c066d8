package com.pribelio.videoslideshow.musicvideomaker.page.launcher;

final class LauncherActivity$9 implements Runnable {
    final LauncherActivity activity;

    LauncherActivity$9(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    /**
     * Advances one page and wraps: with 5 items, page 4 goes to 0. It does nothing unless the
     * pager is idle, and it never posts itself again.
     */
    @Override
    public final void run() {
        if (this.activity.scrollState == 0) {
            this.activity.topViewPager.setCurrentItem((this.activity.topViewPager.getCurrentItem() + 1) % this.activity.pagerAdapter.getItemCount());
        }
    }
}
