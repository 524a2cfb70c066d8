/*
 * A ProgressDialog that shows its own layout, with a title, a major message, a percentage label
 * and progress bars, plus an OK button that dismisses it. The views are found in onCreate, so the
 * setters and setCancelable depend on the dialog having been created first, for example by show.
 * The setters return this so calls can be chained.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;

import java.util.Locale;

public final class DualProgressDialog extends ProgressDialog {
    public ProgressBar majorProgress;
    private ProgressBar minorProgress;
    public TextView minorMessage;
    private TextView majorMessage,title;
    private View okButton;

    public DualProgressDialog(Context context) {
        super(context);
    }

    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replacing the content after super.onCreate means the base class's own message and bar
        // are not shown.
        this.setContentView(R.layout.progress_dialog_dual);
        this.title = (TextView)this.findViewById(R.id.dual_pgs_title);
        this.majorMessage = (TextView)this.findViewById(R.id.dual_pgs_major_msg);
        this.minorMessage = (TextView)this.findViewById(R.id.dual_pgs_minor_msg);
        this.majorProgress = (ProgressBar)this.findViewById(R.id.dual_pgs_major_progress);
        this.minorProgress = (ProgressBar)this.findViewById(R.id.dual_pgs_minor_progress);
        this.okButton = this.findViewById(R.id.dual_pgs_OK);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                DualProgressDialog.this.dismiss();
            }
        });
    }

    /**
     * Sets the major bar to position out of duration and writes the truncated percentage into
     * minorMessage: position 37 of 120 gives 37*100/120 = 30, shown as "30%".
     */
    public final DualProgressDialog setMajorProgress(int position, int duration) {
        ProgressBar bar = this.majorProgress;
        bar.setMax(duration);
        bar.setProgress(position);
        if (bar == this.majorProgress) {
            // Locale.US keeps the digits the same whatever the device locale is.
            this.minorMessage.setText(String.format(Locale.US, "%d%%", new Object[]{Integer.valueOf(position * 100 / duration)}));

        }

        return this;
    }

    public final DualProgressDialog setMajorMessage(CharSequence message) {
        this.majorMessage.setText(message);
        return this;
    }

    public final DualProgressDialog setTitleText(CharSequence title) {
        this.title.setText(title);
        return this;
    }

    /**
     * Keeps the OK button in step with cancelability, so a dialog that cannot be cancelled cannot
     * be closed with OK either.
     */
    public final void setCancelable(boolean flag) {
        super.setCancelable(flag);
        this.okButton.setEnabled(flag);
    }
}
