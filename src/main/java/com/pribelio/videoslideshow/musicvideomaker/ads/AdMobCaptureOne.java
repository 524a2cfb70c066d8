package com.pribelio.videoslideshow.musicvideomaker.ads;

/**
 * Keeps a reference to the owning AdMobAd.
 */

final class AdMobCaptureOne {
    final AdMobAd ad;

    /**
     * Holds the AdMobAd it was built with; the reference is final.
     */
    AdMobCaptureOne(AdMobAd adMobAd) {
        this.ad = adMobAd;
    }
}
