package com.pribelio.videoslideshow.musicvideomaker.ads;

/**
 * Keeps a reference to the owning AdMobAd.
 */

final class AdMobCaptureFive {
    final AdMobAd ad;

    /**
     * Captures the AdMobAd once; the field is final and set on construction.
     */
    AdMobCaptureFive(AdMobAd adMobAd) {
        this.ad = adMobAd;
    }
}
