/*
 * Shows production progress in a custom layout with title, message, percentage text, progress bar
 * and cancel button, and can also host a native ad. setTitle and setMessage keep copies of the
 * text, which show() writes into the custom views, hiding any view whose text is null. setProgress
 * forwards each value to the bar and the percentage label. Built through the byte constructor and
 * without the upgrade flag, onCreate creates a NativeAdManager over the ad container, and each
 * show() refreshes it.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.ads.NativeAd;
import com.pribelio.videoslideshow.musicvideomaker.ads.NativeAdManager;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;

/**
 * A drop-in replacement of ProgressDialog, which hosts a progress bar in addition to title and message
 */
public final class ProduceProgressDialog extends ProgressDialog {
    private TextView titleView, messageView, percentageView, cancelButton;
    private ProgressBar progressBar;
    private String title, message;
    /**
     * Called from the cancel button's click handler; while it is null, the button does nothing.
     */
    public View.OnClickListener cancelListener;

    private boolean hasAd;
    private NativeAdManager adController;
    /**
     * Gives NativeAdManager the ad layout, a primary unit id and a fallback unit id; onAdLoaded
     * takes no action here.
     */
    private NativeAdManager.AdRequestCallback adConfig = new NativeAdManager.AdRequestCallback() {
        @Override
        public int getLayoutId() {
            return R.layout.progress_dialog_native_ad_item;
        }

        @Override
        public int getPrimaryUnitId() {
            return R.string.KEY_FB_AD_UNIT_ID_PRODUCE_DIALOG_NATIVE;
        }

        @Override
        public int getFallbackUnitId() {
            return R.string.KEY_AD_MOB_UNIT_ID_PRODUCE_DIALOG_NATIVE;
        }

        @Override
        public void onAdLoaded(NativeAd ad) {
        }
    };

    public ProduceProgressDialog(Context context) {
        super(context);
    }

    /**
     * The byte's value is never read; picking this constructor is what turns the ad on.
     */
    public ProduceProgressDialog(Context context, byte hasAd) {
        super(context);
        this.hasAd = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.progress_dialog_general);

        titleView = (TextView) findViewById(R.id.produce_progress_title);
        messageView = (TextView) findViewById(R.id.produce_progress_message);
        percentageView = (TextView) findViewById(R.id.produce_progress_percentage);
        progressBar = (ProgressBar) findViewById(R.id.produce_progress_bar);
        cancelButton = (TextView) findViewById(R.id.produce_cancel_button);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });

        // The ad manager exists only for non-upgraded users of the ad-enabled constructor;
        // otherwise adController stays null and show() skips the refresh.
        if (!BillingManager.isUpgradeFlagSet() && hasAd) {
            RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.produce_progress_ad_container);
            adController = new NativeAdManager(getContext(), adContainer, adConfig);
        }
    }

    /**
     * super.show() comes first because the first show runs onCreate, which finds the views; until
     * then they are null and the null checks below skip them.
     */
    @Override
    public void show() {
        super.show();

        if (titleView != null) {
            titleView.setText(title);
            titleView.setVisibility(title != null ? View.VISIBLE : View.GONE);
        }

        if (messageView != null) {
            messageView.setText(message);
            messageView.setVisibility(message != null ? View.VISIBLE : View.GONE);
        }

        if (adController != null) {
            adController.refresh();
        }
    }

    @Override
    public void setProgress(int value) {
        super.setProgress(value);

        if (progressBar != null) {
            progressBar.setProgress(value);
        }
        if (percentageView != null) {
            // For example, 42 becomes the text "42%" and the content description "[AID]42".
            percentageView.setText(value + "%");
            percentageView.setContentDescription("[AID]" + value);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        this.title = title != null ? title.toString() : null;
    }

    @Override
    public void setMessage(CharSequence message) {
        super.setMessage(message);
        this.message = message != null ? message.toString() : null;
    }

}
