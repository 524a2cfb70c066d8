package com.pribelio.videoslideshow.musicvideomaker.page.overlay;

import android.animation.Animator;
import android.animation.TimeInterpolator;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;

/**
 * Base of the views that fade in and hide themselves: a main-thread handler that runs hide()
 * through hideRunnable, the interpolators of the fades, and the listeners that keep state in step
 * with the alpha animations of each view.
 */
public abstract class HideBase {
    public enum VisibilityState {
        SHOWING,
        SHOWN,
        HIDING,
        HIDDEN
    }

    protected final Handler handler = new Handler(Looper.getMainLooper());
    protected final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };
    protected TimeInterpolator showInterpolator = new DecelerateInterpolator();
    protected TimeInterpolator hideInterpolator = new AccelerateInterpolator();
    protected VisibilityState state = VisibilityState.SHOWN;

    public abstract void hide();

    /**
     * Listener of a fade in: the view shows from the start, and the state is SHOWN at the end.
     */
    public class AlphaAnimListener implements Animator.AnimatorListener {
        private final View view;

        public AlphaAnimListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            view.setVisibility(View.VISIBLE);
            state = VisibilityState.SHOWING;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            state = VisibilityState.SHOWN;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    /**
     * Listener of a fade out: the view turns invisible at the end, unless a show cancelled the
     * fade (a cancelled animation still ends).
     */
    public class AlphaFadeListener implements Animator.AnimatorListener {
        private final View view;
        private boolean cancelled;

        public AlphaFadeListener(View view) {
            this.view = view;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            cancelled = false;
            state = VisibilityState.HIDING;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled) {
                view.setVisibility(View.INVISIBLE);
                state = VisibilityState.HIDDEN;
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
