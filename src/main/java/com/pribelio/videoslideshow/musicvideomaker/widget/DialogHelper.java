/*
 * Builds and shows three kinds of app-styled AlertDialog: a message alert with an optional title,
 * two buttons and a checkbox, a text-input prompt, and a dialog around any layout the caller
 * supplies. Callers set a builder's public fields and then call show, which posts the work to the
 * activity's UI thread and does nothing if the activity is finishing or destroyed by then. Each
 * show inflates a fresh view, wraps it in a dialog, and fills or hides text through setTextById
 * and setTextOrHide. The input dialog hands the done key and its button clicks to
 * EditorActionListener, InputConfirmListener and InputCancelListener.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.torletro.util.CommonUtils;
import com.pribelio.videoslideshow.musicvideomaker.R;

public final class DialogHelper {

    /**
     * Fields are read when the posted work runs, and actions are read when a button is clicked,
     * not when they are assigned.
     */
    public static final class AlertDialogBuilder {
        final Activity activity;
        public String title;
        String message;
        public String positiveText, negativeText;
        public String checkBoxText;
        public boolean checkedByDefault = false;
        public boolean cancelableOnTouchOutside = true, cancelable = true;
        public Runnable positiveAction, negativeAction, cancelAction;
        public CompoundButton.OnCheckedChangeListener checkedChangeListener;

        public AlertDialogBuilder(Activity activity, String message) {
            this.activity = activity;
            this.message = message;
        }

        /**
         * The finishing and destroyed check runs inside the posted work, so an activity that goes
         * away between show and that run gets no dialog.
         */
        public final void show() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        final View view = LayoutInflater.from(activity).inflate(R.layout.view_customize_alert_dialog, null);
                        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomizeAlertDialogStyle).setView(view).create();
                        setTextOrHide(view, R.id.dialog_title, title);
                        setTextById(view, R.id.dialog_message, message);
                        // The action runs before dismiss, and a null action still dismisses.
                        view.findViewById(R.id.dialog_positive).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                if (positiveAction != null) {
                                    positiveAction.run();
                                }

                                dialog.dismiss();
                            }
                        });
                        // A null or empty positiveText keeps the layout's own label, unlike the
                        // negative button below, which is hidden when its text is empty.
                        if (!CommonUtils.isEmpty(positiveText)) {
                            setTextById(view, R.id.dialog_positive, positiveText);
                        }

                        view.findViewById(R.id.dialog_negative).setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                if (negativeAction != null) {
                                    negativeAction.run();
                                }

                                dialog.dismiss();
                            }
                        });
                        // A null or empty negativeText hides the negative button, leaving a
                        // single-button alert.
                        setTextOrHide(view, R.id.dialog_negative, negativeText);
                        // Only a non-null checkBoxText shows the checkbox; an empty string still
                        // shows it, with no label.
                        if (checkBoxText != null) {
                            CheckBox checkBox = (CheckBox) view.findViewById(R.id.dialog_checkbox);
                            checkBox.setText(checkBoxText);
                            checkBox.setChecked(checkedByDefault);
                            checkBox.setOnCheckedChangeListener(checkedChangeListener);
                        } else {
                            view.findViewById(R.id.dialog_checkbox).setVisibility(View.GONE);
                        }

                        // Back press and outside touch cancel the dialog without touching the
                        // buttons, so only cancelAction runs then and negativeAction does not;
                        // button clicks dismiss and never reach cancelAction.
                        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
                        dialog.setCancelable(cancelable);
                        if (cancelAction != null) {
                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    cancelAction.run();
                                }
                            });
                        }

                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * Builder for a text prompt; its listener is fixed at construction and receives only non-empty
     * text.
     */
    public static final class InputDialogBuilder {
        public final Activity activity;
        public String title, hint, inputText, positiveText, negativeText;
        public boolean cancelable = true;
        /**
         * A negative value means no length limit.
         */
        public int maxLength = -1;
        final InputListener listener;

        public InputDialogBuilder(Activity activity, InputListener listener) {
            this.activity = activity;
            this.listener = listener;
        }

        /**
         * Shows an input field under the title, holding inputText with hint as its hint. OK (or the
         * keyboard's done key) hands non-empty text to the listener; a null or empty positiveText
         * or negativeText keeps the layout's own label.
         */
        public final void show() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        final View view = LayoutInflater.from(activity).inflate(R.layout.view_input_dialog, null);
                        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.CustomizeAlertDialogStyle).setView(view).create();
                        setTextOrHide(view, R.id.dialog_title, title);
                        EditText input = (EditText) view.findViewById(R.id.dialog_input);
                        input.setHint(hint);
                        // Filters are set before inputText, so the prefilled text is also cut to
                        // maxLength: with maxLength 5, "holiday" becomes "holid".
                        if (maxLength >= 0) {
                            input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
                        }
                        if (inputText != null) {
                            input.setText(inputText);
                            // Places the cursor after the prefilled text so typing appends to it.
                            input.setSelection(input.length());
                        }
                        // The done key clicks the positive button, so it follows the same
                        // empty-text rule as OK.
                        input.setOnEditorActionListener(new EditorActionListener(InputDialogBuilder.this, view));
                        if (!CommonUtils.isEmpty(positiveText)) {
                            setTextById(view, R.id.dialog_positive, positiveText);
                        }
                        if (!CommonUtils.isEmpty(negativeText)) {
                            setTextById(view, R.id.dialog_negative, negativeText);
                        }
                        view.findViewById(R.id.dialog_positive).setOnClickListener(new InputConfirmListener(InputDialogBuilder.this, input, dialog));
                        // Cancel goes through dialog.cancel, the same path as a back press, and
                        // the listener is not told.
                        view.findViewById(R.id.dialog_negative).setOnClickListener(new InputCancelListener(InputDialogBuilder.this, dialog));
                        // Unlike the alert, outside-touch cancellation is left at the dialog's
                        // default here.
                        dialog.setCancelable(cancelable);
                        dialog.show();
                    }
                }
            });
        }

        public interface InputListener {
            void onInput(String text);
        }
    }

    /**
     * Message only: the title, the negative button and the checkbox are hidden, and no actions
     * run.
     */
    public static void showAlertDialog(Activity activity, String message) {
        (new DialogHelper.AlertDialogBuilder(activity, message)).show();
    }

    /**
     * The id must name a TextView inside view.
     */
    public static void setTextById(View view, int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    /**
     * GONE removes the view from layout, so a hidden title or button takes no space.
     */
    public static void setTextOrHide(View view, int id, String text) {
        if (CommonUtils.isEmpty(text)) {
            view.findViewById(id).setVisibility(View.GONE);
        } else {
            DialogHelper.setTextById(view, id, text);
        }
    }

    /**
     * Shows a dialog around any layout, which the caller fills in onViewReady.
     */
    public static final class LayoutDialog {
        final Activity activity;
        final ViewInflatedListener listener;
        final int layoutId;
        final int styleId;

        public interface ViewInflatedListener {
            void onViewReady(View view, AlertDialog dialog);
        }

        /**
         * Public callers always get the shared dialog style, because the style-taking constructor
         * is private.
         */
        public LayoutDialog(Activity activity, int layoutId, ViewInflatedListener listener) {
            this(activity, layoutId, listener, R.style.CustomizeAlertDialogStyle);
        }

        private LayoutDialog(Activity activity, int layoutId, ViewInflatedListener listener, int styleId) {
            this.activity = activity;
            this.layoutId = layoutId;
            this.listener = listener;
            this.styleId = styleId;
        }

        public final void show() {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        final View view = LayoutInflater.from(activity).inflate(layoutId, null);
                        final AlertDialog dialog = new AlertDialog.Builder(activity, styleId).setView(view).create();
                        // onViewReady runs before the cancel flags are set, so any setCancelable
                        // or setCanceledOnTouchOutside call the listener makes is overridden by
                        // the two lines below.
                        if (listener != null) {
                            listener.onViewReady(view, dialog);
                        }

                        dialog.setCanceledOnTouchOutside(true);
                        dialog.setCancelable(true);
                        dialog.show();
                    }
                }
            });
        }
    }
}
