/*
 * Click handler for the input dialog's negative button that cancels the dialog and never calls the
 * input listener.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.support.v7.app.AlertDialog;
import android.view.View;

public final class InputCancelListener implements View.OnClickListener {
    final DialogHelper.InputDialogBuilder builder;
    final AlertDialog dialog;

    public InputCancelListener(DialogHelper.InputDialogBuilder builder, AlertDialog dialog) {
        this.builder = builder;
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        dialog.cancel();
    }
}
