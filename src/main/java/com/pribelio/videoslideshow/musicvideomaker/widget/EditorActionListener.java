/*
 * Lets the keyboard's done action in the input dialog's field press that dialog's positive button,
 * so submitting from the keyboard takes the same path as tapping OK.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;

public final class EditorActionListener implements TextView.OnEditorActionListener {
    final DialogHelper.InputDialogBuilder builder;
    final View rootView;

    public EditorActionListener(DialogHelper.InputDialogBuilder builder, View rootView) {
        this.builder = builder;
        this.rootView = rootView;
    }

    public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // 6 is the IME "done" action
        if (6 == actionId) {
            this.rootView.findViewById(R.id.dialog_positive).performClick();
            // True consumes the done action; other actions return false and keep the field's
            // default handling.
            return true;
        } else {
            return false;
        }
    }
}
