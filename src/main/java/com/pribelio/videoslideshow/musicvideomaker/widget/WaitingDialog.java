/*
 * Modal waiting indicator whose appearance can be held back: with delayMillis above zero the
 * window is first attached fully transparent and undimmed, and a Runnable on a main-looper Handler
 * restores the 0.6 dim and full opacity once the delay passes. Dismissing earlier detaches the
 * window and removes the pending Runnable, so a wait shorter than the delay never shows anything.
 * The constructor is private, so dialogs come from Builder, whose build() also shows them.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AppCompatDialog;
import android.view.Window;
import android.view.WindowManager;

import com.pribelio.videoslideshow.musicvideomaker.R;

public class WaitingDialog extends AppCompatDialog {
    private static final String TAG = WaitingDialog.class.getSimpleName();
    private final Handler handler;
    private final boolean cancelable;
    private long delayMillis;
    /**
     * Starts true so a dialog without a delay is visible at once; show() clears it only when a
     * delay is set.
     */
    private boolean dimmed = true;

    private final Runnable dimRunnable = new Runnable() {
        @Override
        public final void run() {
            dimmed = true;
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0.6f;
                window.setAttributes(params);
                window.getDecorView().setAlpha(1.0f);
            }
        }
    };


    private WaitingDialog(Context context, boolean cancelable) {
        super(context, R.style.WaitingDialog);
        setContentView(R.layout.view_waiting_dialog);
        setCancelable(cancelable);
        // The Handler runs on the main looper so the Runnable changes the window on the UI thread.
        handler = new Handler(context.getMainLooper());
        this.cancelable = cancelable;
    }

    @Override
    public void onAttachedToWindow() {
        // Runs inside super.show(), which is why show() clears dimmed before calling it; with a
        // delay of 500 ms the window stays invisible for that long.
        if (!dimmed) {
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.dimAmount = 0;
                window.setAttributes(params);
                window.getDecorView().setAlpha(0);
            }
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Keeps a pending Runnable from changing a window that has already gone.
        handler.removeCallbacks(dimRunnable);
    }

    @Override
    public void show() {
        // Calling show() on a showing dialog neither reposts the Runnable nor shows it twice.
        if (!isShowing()) {
            if (delayMillis > 0) {
                dimmed = false;
                handler.postDelayed(dimRunnable, delayMillis);
            }
            super.show();
        }
    }

    public interface CancelListener {
        void onCancel(WaitingDialog dialog);
    }

    public interface DismissListener {
    }

    public static final class Builder {
        public boolean cancelable = false;
        public CancelListener cancelListener = null;
        public long delayMillis = 0;
        private DismissListener dismissListener = null;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public final WaitingDialog build() {
            final WaitingDialog dialog = new WaitingDialog(context, this.cancelable);
            dialog.delayMillis = delayMillis;

            if (dismissListener != null) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public final void onDismiss(DialogInterface dialogInterface) {
                    }
                });
            }

            // The cancel listener is captured at build time and wired only for cancelable dialogs,
            // so later changes to the Builder do not reach this dialog.
            if (dialog.cancelable) {
                final CancelListener listener = cancelListener;
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (listener != null) {
                            listener.onCancel(dialog);
                        }
                    }
                });
            }

            // build() returns a dialog that is already showing.
            dialog.show();

            return dialog;
        }
    }

}
