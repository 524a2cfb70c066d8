/*
 * Fades a pair of overlay views in and out together and can hide them on its own after a delay.
 * show() and hide() cancel any pending hide and post alpha animations through the handler,
 * hideRunnable and state inherited from HideBase. scheduleHide() arms that hide three seconds
 * later when autoHide is on. The three public listeners connect taps and touches to show and hide,
 * choosing the action from the shared state field.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.overlay;

import android.view.MotionEvent;
import android.view.View;

public final class AutoHideOverlay extends HideBase {
    final AlphaAnimListener primaryAnimListener;
    final AlphaFadeListener primaryHideListener;
    final View primaryView;
    final AlphaAnimListener secondaryAnimListener;
    final AlphaFadeListener secondaryHideListener;
    final View secondaryView;
    private final int autoHideDelay = 3000;
    private boolean autoHide = true;
    private boolean hasViews;

    public AutoHideOverlay(View primaryView, View secondaryView, boolean autoHide) {
        this.primaryView = primaryView;
        this.secondaryView = secondaryView;
        this.autoHide = autoHide;
        // Both views must be non-null, or show() and hide() do nothing at all; scheduleHide()
        // still posts hideRunnable.
        this.hasViews = this.primaryView != null && this.secondaryView != null;
        this.primaryAnimListener = new AlphaAnimListener(this.primaryView);
        this.secondaryAnimListener = new AlphaAnimListener(this.secondaryView);
        this.primaryHideListener = new AlphaFadeListener(this.primaryView);
        this.secondaryHideListener = new AlphaFadeListener(this.secondaryView);
    }

    /**
     * Returns this so callers can chain scheduleHide(), as the listeners below do.
     */
    public final AutoHideOverlay show() {
        if (hasViews) {
            // Cancelling first keeps a hide queued by an earlier scheduleHide() from fading the
            // overlay out right after this show.
            handler.removeCallbacks(this.hideRunnable);
            // Always animated; the instant path only sets the final state directly.
            final boolean animate = true;
            // The animation is posted rather than started inline, so it runs on the handler's
            // looper after the work already queued there.
            handler.post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    if (animate) {
                        primaryView.animate().setInterpolator(showInterpolator).setListener(primaryAnimListener).alpha(1.0f).start();
                        // The secondary view stops at 0.99 alpha, not 1.0, in both the animated
                        // and direct branches.
                        secondaryView.animate().setInterpolator(showInterpolator).setListener(secondaryAnimListener).alpha(0.99f).start();
                        return;
                    }
                    primaryView.setAlpha(1.0f);
                    secondaryView.setAlpha(0.99f);
                    // state is written only on this direct branch, which animate=true never
                    // reaches; after an animated show, state is not set in this method.
                    state = VisibilityState.SHOWN;
                }
            });
        }
        return this;
    }

    /**
     * Removing before posting restarts the countdown on each call instead of queuing several
     * hides. With autoHide false, nothing is scheduled, and a hide already pending is left alone.
     */
    public final void scheduleHide() {
        if (autoHide) {
            handler.removeCallbacks(this.hideRunnable);
            handler.postDelayed(this.hideRunnable, 3000L);
        }
    }

    @Override // com.pribelio.videoslideshow.musicvideomaker.page.overlay.HideBase
    public final void hide() {
        if (hasViews) {
            handler.removeCallbacks(this.hideRunnable);
            // Always animated; the instant path only sets the final state directly.
            final boolean animate = true;
            handler.post(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    if (animate) {
                        primaryView.animate().setInterpolator(hideInterpolator).setListener(primaryHideListener).alpha(0.0f).start();
                        secondaryView.animate().setInterpolator(hideInterpolator).setListener(secondaryHideListener).alpha(0.0f).start();
                        return;
                    }
                    primaryView.setAlpha(0.0f);
                    secondaryView.setAlpha(0.0f);
                    state = VisibilityState.HIDDEN;
                }
            });
        }
    }

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override // android.view.View.OnClickListener
        public final void onClick(View v) {
            // Toggle: a hidden or hiding overlay is shown and then set to auto-hide; any other
            // state hides it at once.
            switch (AutoHideOverlay.this.state) {
                case HIDDEN:
                case HIDING:
                    AutoHideOverlay.this.show().scheduleHide();
                    return;
                default:
                    AutoHideOverlay.this.hide();
                    return;
            }
        }
    };

    public final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override // android.view.View.OnTouchListener
        public final boolean onTouch(View v, MotionEvent event) {
            // Action 0 is ACTION_DOWN and 1 is ACTION_UP. On down the overlay is shown with no
            // timer, so it stays while the finger is held; on up the three-second hide is armed.
            // Move, cancel and other actions change nothing.
            switch (event.getActionMasked()) {
                case 0:
                    AutoHideOverlay.this.show();
                    break;
                case 1:
                    AutoHideOverlay.this.show().scheduleHide();
                    break;
            }
            // Returning true consumes every event, so the touched view's own onClick does not
            // fire.
            return true;
        }
    };

    public final View.OnTouchListener upListener = new View.OnTouchListener() {
        @Override // android.view.View.OnTouchListener
        public final boolean onTouch(View v, MotionEvent event) {
            // Same toggle as clickListener, but it acts only on ACTION_UP. Every event is still
            // consumed, which also blocks the view's click handling.
            if (event.getActionMasked() == 1) {
                switch (AutoHideOverlay.this.state) {
                    case HIDDEN:
                    case HIDING:
                        AutoHideOverlay.this.show().scheduleHide();
                        break;
                    default:
                        AutoHideOverlay.this.hide();
                        break;
                }
            }
            return true;
        }
    };
}
