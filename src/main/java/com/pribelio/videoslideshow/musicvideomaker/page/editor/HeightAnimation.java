/*
 * Animates the controller's bottom view height from one value to another, notifying the refresh
 * listener and requesting layout of the bottom view and movie frame on each step; on the final
 * step it ends a pending resize by giving the player the stored surface size.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.editor;

import android.view.animation.Animation;
import android.view.animation.Transformation;

final class HeightAnimation extends Animation {
    final MoviePlayerController controller;
    final int from;
    final int to;

    HeightAnimation(MoviePlayerController controller, int from, int to) {
        this.controller = controller;
        this.from = from;
        this.to = to;
    }

    protected final void applyTransformation(float time, Transformation transformation) {
        if(controller.refreshListener != null) {
            EditorRefreshListener refreshListener = controller.refreshListener;
            hasStarted();
            hasEnded();
            refreshListener.onRefresh();
        }

        if(time == 1.0F && controller.resizing) {
            controller.resizing = false;
            if(controller.player != null) {
                controller.player.setSize(controller.surfaceWidth, controller.surfaceHeight);
            }
        }

        // Linear interpolation: from 100 to 300 at time 0.25 gives 100 + (int)(0.25 * 200) = 150.
        controller.bottomView.getLayoutParams().height = this.from + (int) (time * (float) (this.to - this.from));
        controller.bottomView.requestLayout();
        controller.movieFrame.requestLayout();
    }
}
