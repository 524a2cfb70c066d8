package com.pribelio.videoslideshow.musicvideomaker.ads;

/**
 * Keeps a reference to the owning AdMobAd.
 */

final class AdMobCaptureTwo {
    final AdMobAd ad;

    /**
     * Stores the AdMobAd passed in; the final field is set only here.
     */
    AdMobCaptureTwo(AdMobAd adMobAd) {
        this.ad = adMobAd;
    }
}
