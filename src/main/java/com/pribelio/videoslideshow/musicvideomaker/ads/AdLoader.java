/*
 * Declares the contract for loading an ad by unit id, with callbacks for a finished ad, a loaded
 * ad object, and display open and close events.
 */
package com.pribelio.videoslideshow.musicvideomaker.ads;

public interface AdLoader {
    void setCallback(AdCallback callback);

    void setAdUnitId(String adUnitId);

    void load();

    interface AdCallback {
        void onAdFinished();
    }

    interface OnAdLoadedListener {
        void onAdLoaded(Object ad);
    }

    public interface AdDisplayListener {

        void onAdOpened();

        void onAdClosed();
    }
}
