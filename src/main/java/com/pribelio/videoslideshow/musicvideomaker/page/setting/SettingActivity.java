/*
 * Wires one click action to each settings row in onCreate. The upgrade row is shown or hidden from
 * BillingManager's upgrade flag, and that is recomputed on every onResume and after each purchase
 * result, whether it succeeded or failed. The rate-us row's visibility is decided once, at
 * creation, from a feature flag. The remaining rows open other activities, show a dialog, or reset
 * the editor's tips and confirm it with a toast.
 */
package com.pribelio.videoslideshow.musicvideomaker.page.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.torletro.util.config.FeatureCheck;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.page.PurchaseDialogPage;
import com.pribelio.videoslideshow.musicvideomaker.page.about.AboutActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.editor.HelpScreen;
import com.pribelio.videoslideshow.musicvideomaker.page.feedback.EditFeedbackActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.notice.NoticeActivity;
import com.pribelio.videoslideshow.musicvideomaker.page.produce.RateUsDialog;
import com.pribelio.videoslideshow.musicvideomaker.util.Analytics;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.pribelio.videoslideshow.musicvideomaker.util.PromptFlag;
import com.pribelio.videoslideshow.musicvideomaker.widget.InAppPurchaseDialog;

/**
 * Settings: notices, the upgrade (the purchase dialog, offered only until it is bought), rate us
 * (where the prompt flag allows it), showing the editor's tips again, sending feedback and about.
 */
public class SettingActivity extends PurchaseDialogPage {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below, because each of those calls
        // looks up a row in this layout.
        setContentView(R.layout.activity_setting);
        setToolbarTitle(R.string.activity_setting_title);

        TextView notice = (TextView) findViewById(R.id.settingNotice);
        notice.setText(R.string.activity_setting_title_notice);
        notice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), NoticeActivity.class));
            }
        });

        findViewById(R.id.settingUpgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trigger 2 is the settings page.
                Analytics.trackIapDialogTrigger(2);
                // The listener checks the upgrade row again after success and after failure, so
                // the row disappears as soon as the upgrade flag is set.
                showPurchaseDialog(0, new InAppPurchaseDialog.PurchaseListener() {
                    @Override
                    public void onPurchased() {
                        updateUpgradeVisibility();
                    }

                    @Override
                    public void onPurchaseFailed(int errorCode) {
                        updateUpgradeVisibility();
                    }

                    // A dismissal leaves the row as it is; the next onResume checks it again.
                    @Override
                    public void onDismissed() {
                    }
                });
            }
        });

        View rateUs = findViewById(R.id.settingRateUs);
        // The flag is read only here, so a change to it shows the next time this activity is
        // created.
        rateUs.setVisibility(FeatureCheck.isEnabled(PromptFlag.SETTING_SHOW_RATE_US) ? View.VISIBLE : View.GONE);
        rateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateUsDialog.show(SettingActivity.this);
            }
        });

        findViewById(R.id.settingShowTips).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the seen state of every help screen, and the toast then confirms that the
                // tips will show again.
                HelpScreen.resetAll();
                App.showToast(R.string.setting_tips_shown_again);
            }
        });

        TextView feedback = (TextView) findViewById(R.id.settingFeedback);
        feedback.setText(R.string.activity_setting_title_send_feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), EditFeedbackActivity.class));
            }
        });

        findViewById(R.id.settingAbout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), AboutActivity.class));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking on every resume means an upgrade bought on another screen hides the row when
        // the user comes back.
        updateUpgradeVisibility();
    }

    /**
     * The upgrade is offered only while it has not been bought.
     */
    private void updateUpgradeVisibility() {
        // GONE rather than INVISIBLE, so the rows below close up over the space.
        findViewById(R.id.settingUpgrade).setVisibility(BillingManager.isUpgradeFlagSet() ? View.GONE : View.VISIBLE);
    }
}
