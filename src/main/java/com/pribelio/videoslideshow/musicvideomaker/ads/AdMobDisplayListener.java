package com.pribelio.videoslideshow.musicvideomaker.ads;

/**
 * The display listener that each AdMobAd load and show gets: closing the ad tells the owner's
 * callback that the ad has finished.
 */
final class AdMobDisplayListener implements AdLoader.AdDisplayListener {
    private final AdMobAd owner;

    AdMobDisplayListener(AdMobAd owner) {
        this.owner = owner;
    }

    @Override
    public final void onAdOpened() {
    }

    @Override
    public final void onAdClosed() {
        // Null until setCallback(AdCallback) is called; closing is then silent.
        if (owner.callback != null) {
            owner.callback.onAdFinished();
        }
    }
}
