package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.app.DialogFragment;
import android.content.DialogInterface;

/**
 * The base of the app's dialog fragments: hands a cancel and a dismiss on to the listeners that the
 * dialog or its host set.
 */
public class BaseDialog extends DialogFragment {
    protected DialogInterface.OnCancelListener cancelListener;
    public DialogInterface.OnDismissListener onDismissListener;

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (onDismissListener != null) {
            onDismissListener.onDismiss(dialog);
        }
    }
}
