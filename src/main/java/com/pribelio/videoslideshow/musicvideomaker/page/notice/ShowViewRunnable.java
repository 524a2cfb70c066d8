/*
 * Makes the given view visible when run, and does nothing for a null view.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.notice;

import android.view.View;

public final class ShowViewRunnable implements Runnable {

    final View view;

    public ShowViewRunnable(View view) {
        this.view = view;
    }

    @Override
    public void run() {
        if (null !=  view) {
            view.setVisibility(View.VISIBLE);
        }
    }
}
