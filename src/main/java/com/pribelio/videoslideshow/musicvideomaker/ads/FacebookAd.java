/*
 * Holds one ad unit's id, flags and counters, and forwards load and show to loadAd and showAd with
 * the ad's priority and a listener built for that call. That listener passes a close on to the
 * callback given through setCallback. Once the ad is placed in a queue through setQueue, a run of
 * consecutive failures while it heads that queue moves it to the tail, so the next ad is tried
 * first. getFailCount reports that consecutive run, not the total kept in failCount.
 */
package com.pribelio.videoslideshow.musicvideomaker.ads;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

public class FacebookAd extends AdUnitRegistry implements Ad {
    private static final String TAG = FacebookAd.class.getSimpleName();
    public static long LOAD_TIMEOUT = 30000L, CACHE_TIMEOUT = 3000000L;
    static long DEFAULT_EXPIRY = 3000000L;
    private static Map<String, AdLoadState> adStates = new HashMap<>();

    private String adUnitId, placement;
    private AdLoadState loadState;
    private boolean destroyed;
    private AdLoader.AdCallback closeListener = null;
    int priority = 0;
    private boolean loaded = false;
    private boolean cancelled = false;
    private boolean retryable = true;
    private int continueFailCount = 0;
    private int successCount = 0;
    private int failCount = 0;
    private Queue<Ad> adQueue = null;

    @Override
    public final void destroy() { destroyed = true; }

    private int maxContinueFails;

    @Override
    public final void setQueue(Queue<Ad> queue) {
        adQueue = queue;
        // With a limit of 1, a single failure while this ad is at the head is enough to move it
        // back. Before setQueue the limit is 0, but adQueue is null, so no rotation can happen.
        maxContinueFails = 1;
    }

    private AdLoader.OnAdLoadedListener loadListener = null;

    @Override
    public final void setLoadListener(AdLoader.OnAdLoadedListener listener) { this.loadListener = listener; }

    @Override
    public final void setAdUnitId(String id) {
        adUnitId = id;
        // A new id clears loaded, so a load made under the previous id is not counted for this
        // one.
        loaded = false;
    }

    @Override
    public final void setCallback(AdLoader.AdCallback callback) { this.closeListener = callback; }

    @Override
    public final void setNativeAd(NativeAd nativeAd) {

    }

    @Override
    public final void load() { loadAd(createShowListener(), priority); }

    @Override
    public final void show() { showAd(createShowListener(), priority); }

    final class AdLoadState {
        public boolean loading, ready, failed;
        public long startTime;
        FacebookAd ad;
    }

    /**
     * onAdOpened does nothing; only a close reaches the outside, through closeListener.
     */
    private AdLoader.AdDisplayListener createShowListener() {
        return new AdLoader.AdDisplayListener() {
            @Override
            public final void onAdOpened() {
            }

            @Override
            public final void onAdClosed() {
                // closeListener is read when the close happens, so a callback set after load still
                // gets it; until setCallback is called it is null and the close is ignored.
                if (closeListener != null) {
                    closeListener.onAdFinished();
                }
            }
        };
    }

    // Counts a finished attempt as a success or a failure.
    private void countResult(boolean success) {
        if (success) {
            successCount++;
        } else {
            failCount++;
        }
    }

    // After too many consecutive failures the ad at the head of the queue is moved to its end.
    private void increaseContinueFailCount() {
        continueFailCount++;
        Log.d(TAG, toString() + " increaseContinueFailCount " + continueFailCount);
        if (adQueue != null) {
            Ad head = adQueue.peek();
            // Only the ad at the head moves itself, and only when another ad can take its place.
            // For example, with queue [A, B, C] and a limit of 1, one failure by A polls it and
            // offers it back, giving [B, C, A]. A failing ad further back only raises its count.
            if (adQueue.size() > 1 && head == this && continueFailCount >= maxContinueFails) {
                adQueue.offer(adQueue.poll());
                // The run starts over after the move, so the ad must fail the limit again before
                // it is moved once more.
                continueFailCount = 0;
                Log.d(TAG,
                        toString() + " is continueFail " + maxContinueFails + " times,adjust order to low priority. failAd : "
                        + this + " Queue = " + adQueue);
            }
        }
    }

    private void resetContinueFailCount() {
        continueFailCount = 0;
    }

    private void applyLoadState(AdLoadState state) {}

    @Override
    public final void markClicked() { cancelled = true; }

    @Override
    public final void disableRetry() { retryable = false; }

    @Override
    public final void release() {}

    @Override
    public final int getFailCount() {
        // Returns the consecutive run, which drops to 0 after a move or a reset, unlike the
        // running total in failCount.
        return continueFailCount;
    }

    /**
     * Used in the log lines to tell ads in the queue apart.
     */
    @Override
    public String toString() { return "AdType = FB | Id = " + adUnitId; }

    public final void loadAd(AdLoader.AdDisplayListener listener, int priority) {}

    public final void showAd(AdLoader.AdDisplayListener listener, int priority) {}

    /**
     * The state of one load request. All three values are fixed at construction and never change
     * afterwards.
     */
    static final class LoadCapture {
        final FacebookAd ad;
        final AdLoader.AdDisplayListener listener;
        final int priority;

        LoadCapture(FacebookAd ad, int priority, AdLoader.AdDisplayListener listener) {
            this.ad = ad;
            this.priority = priority;
            this.listener = listener;
        }
    }

    /**
     * The state of one show request, the same shape as LoadCapture.
     */
    static final class ShowCapture {
        final FacebookAd ad;
        final AdLoader.AdDisplayListener listener;
        final int priority;

        ShowCapture(FacebookAd ad, int p, AdLoader.AdDisplayListener listener) {
            this.ad = ad;
            this.priority = p;
            this.listener = listener;
        }
    }

    /**
     * This pairs one FacebookAd with one NativeAd that it loaded, both fixed at construction.
     */
    static final class NativeAdCapture {
        final FacebookAd outer;
        final NativeAd nativeAd;

        NativeAdCapture(FacebookAd outer, NativeAd nativeAd) {
            this.outer = outer;
            this.nativeAd = nativeAd;
        }
    }
}
