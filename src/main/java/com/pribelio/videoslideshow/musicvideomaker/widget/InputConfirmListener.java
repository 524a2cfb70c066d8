/*
 * Click handler for the input dialog's positive button, also reached through the done key, which
 * passes the field's text to the builder's listener and then closes the dialog.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

public final class InputConfirmListener implements View.OnClickListener {
    final EditText text;
    final DialogHelper.InputDialogBuilder builder;
    final AlertDialog dialog;

    public InputConfirmListener(DialogHelper.InputDialogBuilder builder, EditText text, AlertDialog dialog) {
        this.builder = builder;
        this.text = text;
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        // Empty text does nothing and the dialog stays open; text made only of spaces counts as
        // non-empty and is passed on as typed.
        if (this.text.length() > 0) {
            builder.listener.onInput(this.text.getText().toString());
            dialog.dismiss();
        }

    }
}
