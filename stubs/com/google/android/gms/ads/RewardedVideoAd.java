package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad network's rewarded video ad (AdMob), as RewardedAdPage loads it. No ad
 * network is here: a load finds no ad to fill the unit, and the listener hears so on the main
 * thread, so the ad never loads and never plays.
 */
public final class RewardedVideoAd {
    /** The network had no ad for the unit. */
    public static final int ERROR_CODE_NO_FILL = 3;

    public interface Listener {
        void onRewardedVideoAdLoaded();

        void onRewardedVideoAdOpened();

        void onRewardedVideoStarted();

        void onRewardedVideoAdClosed();

        void onRewardedVideoAdLeftApplication();

        void onRewardedVideoAdFailedToLoad(int errorCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;

    public RewardedVideoAd(Context context) {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onRewardedVideoAdFailedToLoad(ERROR_CODE_NO_FILL);
                }
            }
        });
    }
}
