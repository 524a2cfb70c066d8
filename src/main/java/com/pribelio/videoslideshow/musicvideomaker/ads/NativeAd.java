/*
 * Holds the type and loaded flag of a native ad plus a listener for state changes, with getters
 * for its display fields. Every content getter falls to its default branch and returns null for
 * any type. hasAdId returns false for every type, because the bundle it checks is always null.
 */
package com.pribelio.videoslideshow.musicvideomaker.ads;

import android.os.Bundle;

/**
 * Content of a loaded native ad.
 */
public final class NativeAd {
    protected boolean loaded;
    public int type;
    /**
     * NativeAdManager sets this after binding the ad. Its onStateChanged releases the host and
     * reloads.
     */
    public AdStateListener adStateListener;

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final boolean hasAdId() {
        boolean hasId = false;
        switch (this.type) {
            case AdType.TYPE_NATIVE:
                break;
            default:
                Bundle bundle = null;
                if (!(bundle == null || !bundle.containsKey("id"))) {
                    hasId = true;
                }
                break;
        }
        return hasId;
    }

    public final String getTitle() {
        switch (this.type) {
            default:
                return null;
        }
    }

    public final String getBody() {
        switch (this.type) {
            default:
                return null;
        }
    }

    public final String getCallToAction() {
        switch (this.type) {
            default:
                return null;
        }
    }

    public final Object getIconImage() {
        switch (this.type) {
            default:
                return null;
        }
    }

    public final Object getCoverImage() {
        switch (this.type) {
            default:
                return null;
        }
    }

    public interface AdStateListener {
        void onStateChanged(int adType);
    }

    /**
     * The values 1 to 3 are compared with NativeAd.type and passed to onStateChanged. The
     * protected constructor limits instantiation to this package and subclasses.
     */
    public static final class AdType {

        public static final int TYPE_NATIVE = 1;
        public static final int TYPE_BANNER = 2;
        public static final int TYPE_INTERSTITIAL = 3;

        protected AdType() {

        }
    }
}
