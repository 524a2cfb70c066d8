package com.pribelio.videoslideshow.musicvideomaker.ads;

/**
 * Keeps a reference to the owning AdMobAd.
 */

final class AdMobCaptureFour {
    final AdMobAd ad;

    /**
     * Keeps the given AdMobAd in a final field that never changes.
     */
    AdMobCaptureFour(AdMobAd adMobAd) {
        this.ad = adMobAd;
    }
}
