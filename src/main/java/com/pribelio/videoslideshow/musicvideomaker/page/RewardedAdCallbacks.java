/*
 * Relays rewarded-ad events to its RewardedAdPage by writing the page's shared fields. A load that
 * succeeds or fails clears adLoading and closes the waiting dialog, and closing the ad triggers
 * the page's reward only while rewardPending is set. The other events are only logged.
 */
package com.pribelio.videoslideshow.musicvideomaker.page;

import com.google.android.gms.ads.RewardedVideoAd;
import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.widget.DialogHelper;
import com.pribelio.videoslideshow.musicvideomaker.widget.WaitingDialog;

final class RewardedAdCallbacks implements RewardedVideoAd.Listener {
    final RewardedAdPage page;

    RewardedAdCallbacks(RewardedAdPage activity) {
        this.page = activity;
    }

    public final void onRewardedVideoAdLoaded() {
        App.log(this.page.getClass().getSimpleName(), "onRewardedVideoAdLoaded");
        this.page.adLoading = false;
        if (this.page.loadingDialog != null) {
            WaitingDialog waitingDialog = this.page.loadingDialog;
            // The field is cleared before cancel, so the page's cancel listener finds no match and
            // the next request builds a fresh dialog.
            this.page.loadingDialog = null;
            waitingDialog.cancel();
        }
    }

    public final void onRewardedVideoAdOpened() {
        App.log(this.page.getClass().getSimpleName(), "onRewardedVideoAdOpened");
    }

    public final void onRewardedVideoStarted() {
        App.log(this.page.getClass().getSimpleName(), "onRewardedVideoStarted");
    }

    public final void onRewardedVideoAdClosed() {
        App.log(this.page.getClass().getSimpleName(), "onRewardedVideoAdClosed");
        // The reward depends on the page flag, not on any event handled here, so a closed ad
        // grants nothing while rewardPending is false.
        if (this.page.rewardPending) {
            this.page.onRewardEarned();
        }
    }

    public final void onRewardedVideoAdLeftApplication() {
        App.log(this.page.getClass().getSimpleName(), "onRewardedVideoAdLeftApplication");
    }

    public final void onRewardedVideoAdFailedToLoad(int errorCode) {
        App.log(this.page.getClass().getSimpleName(), "onRewardedVideoAdFailedToLoad: " + errorCode);
        this.page.adLoading = false;
        // The error alert appears only when a waiting dialog was open, as after a watch tap; a
        // failed load with no dialog stays silent.
        if (this.page.loadingDialog != null) {
            WaitingDialog waitingDialog = this.page.loadingDialog;
            this.page.loadingDialog = null;
            waitingDialog.cancel();
            DialogHelper.showAlertDialog(this.page, this.page.getString(R.string.more_error));
        }
    }
}
