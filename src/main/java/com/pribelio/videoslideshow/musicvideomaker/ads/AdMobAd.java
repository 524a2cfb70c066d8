/*
 * Holds the per-host state for one AdMob unit that sits in a shared ad host queue: its unit id,
 * priority, retry flag, load listener and counts of consecutive and total failures. load() and
 * show() each build a fresh AdMobDisplayListener bound to this instance and pass it, with the
 * priority, to loadAd and showAd. A static map shared by every instance keeps cached entries keyed
 * by unit id, and release() removes this unit's entry after detaching its display listener. A run
 * of failures moves this host to the back of the shared queue once it is at the head and reaches
 * the limit that setQueue sets.
 */
package com.pribelio.videoslideshow.musicvideomaker.ads;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Class for all AdMob Ads
 */

public class AdMobAd extends AdUnitRegistry implements Ad {
    private static final String TAG = AdMobAd.class.getSimpleName();
    public static long RETRY_DELAY_MS = 30000;
    public static long CACHE_EXPIRY_MS = 3000000;
    static long MAX_CACHE_AGE_MS = 3000000;

    // Cached ad entries keyed by ad unit id.
    private static Map<String, AdCacheEntry> adCache;

    static {
        adCache = new HashMap<>();
    }

    private String adUnitId;
    private String unitKey;

    AdLoader.AdCallback callback;
    public int priority = 0;

    private boolean needsReload;
    private boolean shown;
    private boolean retryEnabled;
    private AdLoader.OnAdLoadedListener onAdLoadedListener;
    private int continueFailCount;

    private boolean autoRefresh;
    private int successCount;
    private int failureCount;
    private int maxContinueFailCount;

    private Queue<Ad> adHostQueue;
    private AdCacheEntry currentEntry;
    private boolean cancelled;

    public AdMobAd() {
        shown = false;
        callback = null;
        retryEnabled = true;
        onAdLoadedListener = null;
        continueFailCount = 0;
        adHostQueue = null;
        needsReload = false;
        cancelled = false;
        autoRefresh = true;
    }

    /**
     * Uses the same defaults as the no-argument constructor except that autoRefresh starts false.
     * The byte argument is ignored and only selects this overload.
     */
    public AdMobAd(byte unused) {
        shown = false;
        callback = null;
        retryEnabled = true;
        onAdLoadedListener = null;
        continueFailCount = 0;
        adHostQueue = null;
        needsReload = false;
        cancelled = false;
        autoRefresh = false;
    }

    void resetContinueFailCount() {
        continueFailCount = 0;
    }

    /**
     * These totals only grow. Nothing shown here resets them, unlike continueFailCount.
     */
    void increaseResultCount(boolean success) {
        if (success) {
            successCount++;
        } else {
            failureCount++;
        }
    }

    String getUnitId() {
        return adUnitId;
    }

    // After too many failures in a row, move this host to the end of the shared queue.
    void increaseContinueFailCount() {
        continueFailCount++;
        Log.d(TAG, toString() + " increaseContinueFailCount " + continueFailCount);
        if (adHostQueue != null) {
            Ad head = adHostQueue.peek();
            // The move needs more than one host, this instance at the head, and a streak of at
            // least maxContinueFailCount. With the limit of 1 from setQueue, a queue [A, B] in
            // which A fails once becomes [B, A], and A's count returns to 0. Before setQueue runs
            // the queue is null, so failures are only counted.
            if (adHostQueue.size() > 1 && head == this && continueFailCount >= maxContinueFailCount) {
                // poll removes the head, which is this host, and offer appends it at the tail, so
                // the order of the other hosts is kept.
                adHostQueue.offer(adHostQueue.poll());
                continueFailCount = 0;
                Log.d(TAG, toString() + " is continueFail " + maxContinueFailCount + " times,adjust order to low priority. failAd : "
                        + this + " Queue = " + adHostQueue);
            }
        }
    }

    AdCacheEntry getCurrentEntry() {
        return currentEntry;
    }

    void clearCurrentEntry() {
        currentEntry = null;
    }

    AdLoader.OnAdLoadedListener getOnAdLoadedListener() {
        return onAdLoadedListener;
    }

    static String getTag() {
        return TAG;
    }

    boolean isRetryEnabled() {
        return retryEnabled;
    }

    static Map<String, AdCacheEntry> getAdCache() {
        return adCache;
    }

    @Override
    public final void setQueue(Queue<Ad> queue) {
        adHostQueue = queue;
        // The limit is set only here, so a host that has a queue moves after a single failure at
        // the head.
        maxContinueFailCount = 1;
    }

    @Override
    public final void setLoadListener(AdLoader.OnAdLoadedListener adLoadedListener) {
        onAdLoadedListener = adLoadedListener;
    }

    @Override
    public final void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
        // Setting a unit id clears needsReload.
        needsReload = false;
    }

    @Override
    public final void setNativeAd(NativeAd nativeAd) {
    }

    @Override
    public final void setCallback(AdLoader.AdCallback adCallback) {
        callback = adCallback;
    }

    @Override
    public final void load() {
        loadAd(createDisplayListener(), priority);
    }

    @Override
    public final void show() {
        showAd(createDisplayListener(), priority);
    }

    @Override
    public final void release() {
        // The lookup uses the current adUnitId. An entry stored under an earlier id stays in the
        // shared cache.
        AdCacheEntry adCacheEntry = adCache.get(adUnitId);
        if (adCacheEntry != null) {
            adCacheEntry.displayListener = null;
            if (adCache.containsKey(adUnitId)) {
                adCache.remove(adUnitId);
            }
        }
    }

    /**
     * Each load or show gets a new listener that holds this instance.
     */
    private AdLoader.AdDisplayListener createDisplayListener() {
        return new AdMobDisplayListener(this);
    }

    @Override
    public final void destroy() {
        // Only sets the cancelled flag. The cached entry stays in the map until release().
        cancelled = true;
    }

    @Override
    public final void markClicked() {
        shown = true;
    }

    @Override
    public final void disableRetry() {
        retryEnabled = false;
    }

    @Override
    public final int getFailCount() {
        // Returns the current streak, not the total. It drops to 0 after a move to the tail or
        // after resetContinueFailCount.
        return continueFailCount;
    }

    @Override
    public String toString() {
        return "AdType = AdMob | Id = " + adUnitId;
    }

    private void setCurrentEntry(AdCacheEntry adCacheEntry) {
    }

    public final void loadAd(AdLoader.AdDisplayListener adDisplayListener, int priority) {
    }

    public final void showAd(AdLoader.AdDisplayListener adDisplayListener, int priority) {
    }

    /**
     * This is an inner, non-static class, so each entry also holds an implicit reference to the
     * AdMobAd that created it, alongside the owner field.
     */
    final class AdCacheEntry {
        AdMobAd owner;
        public boolean expired;
        public NativeAd nativeAd;
        public boolean clicked;
        public long loadTime;
        public AdLoader.AdDisplayListener displayListener;
    }
}
