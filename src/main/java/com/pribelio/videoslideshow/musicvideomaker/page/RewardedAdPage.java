/*
 * Adds a rewarded-video flow to the purchase page. requestRewardedAd shows a RewardedAdDialog
 * whose watch action checks the network and developer options, then opens a waiting dialog and
 * starts one ad load. RewardedAdCallbacks shares adLoading, loadingDialog and rewardPending with
 * this class: it ends the wait, and when the ad closes with rewardPending set it calls
 * onRewardEarned. Subclasses supply the ad unit id, whether to offer the ad after a refused
 * purchase, and the reward itself. rewardPending survives activity recreation through the saved
 * state.
 */
package com.pribelio.videoslideshow.musicvideomaker.page;

import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.ads.RewardedVideoAd;
import com.torletro.util.DeviceStorage;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;
import com.pribelio.videoslideshow.musicvideomaker.widget.RewardedAdDialog;
import com.pribelio.videoslideshow.musicvideomaker.widget.WaitingDialog;

public abstract class RewardedAdPage extends PurchaseDialogPage {
    private static boolean dialogFlag;
    /**
     * True from loadAd until RewardedAdCallbacks reports the ad loaded or failed; it blocks
     * duplicate loads.
     */
    boolean adLoading;
    /**
     * Waiting dialog shown during a load; null when no wait is in progress.
     */
    WaitingDialog loadingDialog;
    /**
     * Read when the ad closes: onRewardEarned runs only while this is true.
     */
    public boolean rewardPending;
    private RewardedVideoAd rewardedAd;

    protected abstract String getRewardAdUnitId();

    protected abstract boolean shouldOfferRewardAd();

    protected abstract void onRewardEarned();

    static {
        dialogFlag = false;
    }

    public RewardedAdPage() {
        this.loadingDialog = null;
        this.adLoading = false;
        this.rewardPending = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ad and its listener exist only between onCreate and onDestroy, so the load in
        // requestRewardedAd relies on onCreate having run.
        rewardedAd = new RewardedVideoAd(this);
        rewardedAd.setListener(new RewardedAdCallbacks(this));
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState.containsKey("com.pribelio.videoslideshow.musicvideomaker.lk")) {
            // The saved boolean holds the opposite of rewardPending, so this inverts it back. With
            // no key, the field keeps its constructed false.
            this.rewardPending = savedInstanceState.getBoolean("com.pribelio.videoslideshow.musicvideomaker.lk", true) ? false : true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        boolean attending;
        // Saved inverted, which matches the inversion in onRestoreInstanceState.
        if (this.rewardPending) {
            attending = false;
        } else {
            attending = true;
        }
        outState.putBoolean("com.pribelio.videoslideshow.musicvideomaker.lk", attending);
    }

    @Override
    public void onDestroy() {
        if (rewardedAd != null) {
            // Detaching the listener stops later ad events from reaching this destroyed page
            // through RewardedAdCallbacks.
            rewardedAd.setListener(null);
            rewardedAd = null;
        }
        super.onDestroy();
    }

    public final void requestRewardedAd() {
        // getProfile returns false here, so every call shows the dialog.
        if (!getProfile()) {
            RewardedAdDialog.RewardedAdListener listener = new RewardedAdDialog.RewardedAdListener() {
                @Override
                public final void onWatchClicked() {
                    if (App.isNetworkAvailable()) {
                        if (RewardedAdPage.this.getProfile()) {
                            App.showToast(R.string.rewarded_ads_load_failed);
                            return;
                        } else if (DeviceStorage.isDevOptionEnabled(RewardedAdPage.this.getApplicationContext())) {
                            // With developer options on, a prompt offers to open the developer
                            // settings instead of loading the ad. ActivityNotFoundException is
                            // swallowed when the device has no such screen.
                            DialogHelper.AlertDialogBuilder disableDevOptionPrompt = new DialogHelper.AlertDialogBuilder(RewardedAdPage.this, RewardedAdPage.this.getString(R.string.rewarded_ads_disable_dev_option_activity));
                            disableDevOptionPrompt.cancelableOnTouchOutside = true;
                            disableDevOptionPrompt.positiveAction = new Runnable() {
                                @Override
                                public final void run() {
                                    try {
                                        RewardedAdPage.this.startActivity(new Intent("android.settings.APPLICATION_DEVELOPMENT_SETTINGS"));
                                    } catch (ActivityNotFoundException e) {
                                    }
                                }
                            };
                            disableDevOptionPrompt.show();
                            return;
                        } else {
                            boolean isLoaded = false;
                            if (isLoaded) {
                                RewardedAdPage.this.rewardPending = false;
                            }
                            // An existing waiting dialog is reused, so repeated taps do not stack
                            // dialogs.
                            if (RewardedAdPage.this.loadingDialog == null) {
                                WaitingDialog.Builder builder = new WaitingDialog.Builder(RewardedAdPage.this);
                                builder.cancelable = true;
                                builder.cancelListener = new WaitingDialog.CancelListener() {
                                    @Override
                                    public final void onCancel(WaitingDialog dialog) {
                                        // Only the current dialog clears the field, so canceling a
                                        // stale dialog cannot drop a newer one.
                                        if (dialog == RewardedAdPage.this.loadingDialog) {
                                            RewardedAdPage.this.loadingDialog = null;
                                        }
                                    }
                                };
                                RewardedAdPage.this.loadingDialog = builder.build();
                            }
                            // The ad is asked for once; RewardedAdCallbacks ends the wait.
                            if (!RewardedAdPage.this.adLoading) {
                                // Set before loadAd, so a tap during a load only reuses the
                                // dialog; both load callbacks reset it.
                                RewardedAdPage.this.adLoading = true;
                                RewardedAdPage.this.rewardedAd.loadAd(getRewardAdUnitId());
                            }
                            return;
                        }
                    }
                    // Reached only without a network; touching outside does not dismiss this
                    // alert.
                    DialogHelper.AlertDialogBuilder alert = new DialogHelper.AlertDialogBuilder(RewardedAdPage.this, RewardedAdPage.this.getString(R.string.network_not_available));
                    alert.cancelableOnTouchOutside = false;
                    alert.show();
                }

                @Override
                public final void onPurchaseResult(int checkedItem) {
                    // Choice 2 from the purchase result takes the same path as tapping watch.
                    if (checkedItem == 2) {
                        onWatchClicked();
                    }
                }

                @Override
                public final void onPurchased() {
                    // A completed purchase grants the reward only when BillingManager reports the
                    // upgrade flag set.
                    if (BillingManager.isUpgradeFlagSet()) {
                        RewardedAdPage.this.onRewardEarned();
                    }
                }
            };
            // Any earlier dialog with this tag is dismissed first, so only one stays open.
            DialogFragment oldFrag = (DialogFragment) getFragmentManager().findFragmentByTag(RewardedAdDialog.TAG);
            if (oldFrag != null) {
                oldFrag.dismissAllowingStateLoss();
            }
            RewardedAdDialog rewardedDialog = new RewardedAdDialog();
            rewardedDialog.callback = listener;
            rewardedDialog.show(getFragmentManager(), RewardedAdDialog.TAG);
        }
    }

    private boolean getProfile() {
        return false;
    }

    public final void setAdsEnabled(boolean adsEnabled) {
    }

    public final void setRewardPending(boolean rewardPending) {
        this.rewardPending = rewardPending;
    }

    /**
     * The purchase dialog was refused: the rewarded ad is offered instead where the page offers one.
     */
    public final void handlePurchaseDismissed() {
        if (shouldOfferRewardAd()) {
            requestRewardedAd();
        }
    }
}
