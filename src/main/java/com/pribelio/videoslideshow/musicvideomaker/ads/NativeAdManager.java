/*
 * Fills a container view with a native ad by trying hosts from a queue in order until one of them
 * loads. The constructor builds a two-host queue, a FacebookAd for the callback's primary unit id
 * followed by an AdMobAd for its fallback id, and gives that same queue to both hosts so that
 * failures can reorder it. refresh() copies the queue and calls updateNativeAdView. That method
 * inflates the callback's layout once and loads from the head host; on error it drops the head
 * from the copy and calls itself again with the next host. On success it binds the ad, shows the
 * container and attaches a state listener that releases the host and refreshes. If the billing
 * upgrade flag is set, it hides the container and loads nothing.
 */
package com.pribelio.videoslideshow.musicvideomaker.ads;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.pribelio.videoslideshow.musicvideomaker.widget.NativeAdLayout;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Manager for native ads
 */

public class NativeAdManager {
    private static final String TAG = NativeAdManager.class.getSimpleName();

    private ViewGroup container;
    private Context context;

    /**
     * Inflated on the first load and reused by every later load and fallback.
     */
    public NativeAdLayout adLayout;

    /**
     * Both hosts hold this same object through setQueue and may reorder it in place, so refresh
     * starts from its current order.
     */
    private Queue<Ad> adHostQueue;
    /**
     * Supplies the layout and unit resource ids and receives each loaded ad. It must be non-null,
     * because the constructor reads unit ids from it through initAdHosts.
     */
    private AdRequestCallback nativeAd;

    public NativeAdManager(Context context, ViewGroup viewGroup, AdRequestCallback nativeAd) {
        this.context = context;
        this.container = viewGroup;
        this.nativeAd = nativeAd;
        initAdHosts();
    }

    public interface AdRequestCallback {
        void onAdLoaded(NativeAd nativeAd);

        int getLayoutId();

        int getPrimaryUnitId();

        int getFallbackUnitId();
    }

    private void initAdHosts() {
        // Builds the hosts only while no queue exists, so they are created once for each manager.
        if (adHostQueue == null && adHostQueue == null) {
            Log.d(TAG, "load default nativeAd Id");
            adHostQueue = new ArrayDeque<>();
            FacebookAd primaryFacebookAd = new FacebookAd();
            primaryFacebookAd.setAdUnitId(App.getResString(nativeAd.getPrimaryUnitId()));
            primaryFacebookAd.priority = 0;
            primaryFacebookAd.markClicked();
            primaryFacebookAd.destroy();

            AdMobAd fallbackAdmobAd = new AdMobAd();
            fallbackAdmobAd.setAdUnitId(App.getResString(nativeAd.getFallbackUnitId()));
            fallbackAdmobAd.priority = 0;
            // On the AdMobAd, these two calls set its shown and cancelled flags before it is
            // queued.
            fallbackAdmobAd.markClicked();
            fallbackAdmobAd.destroy();

            // The order of insertion is the order of attempts: the primary host first, then the
            // fallback.
            adHostQueue.offer(primaryFacebookAd);
            adHostQueue.offer(fallbackAdmobAd);
            for (Ad ad : adHostQueue) {
                // Every host gets the same queue object, so AdMobAd.increaseContinueFailCount can
                // move a failing head to the tail for later refreshes.
                ad.setQueue(adHostQueue);
            }
        }
    }

    /**
     * Reloads the native ad, starting again from the full host queue.
     */
    public final void refresh() {
        // Works on a copy so that the polls in onError don't empty the shared queue. Example: the
        // shared queue [FB, AdMob] is copied. If FB fails, the copy becomes [AdMob], while the
        // shared queue still holds both hosts.
        updateNativeAdView(new ArrayDeque<>(adHostQueue), false);
    }

    private void updateNativeAdView(Queue<Ad> adHostQueue, boolean fromFallback) {
        // The upgrade check comes first, so even a full queue loads nothing once the flag is set.
        if (BillingManager.isUpgradeFlagSet()) {
            Log.d(TAG, "updateNativeAdView | enable advancedFeatures, hide Ad");
            if (container != null) {
                container.setVisibility(View.GONE);
            }
        } else if (adHostQueue == null || adHostQueue.isEmpty()) {
            // An empty or null queue only logs. The container keeps whatever it was showing.
            Log.e(TAG, "nativeAdHostQueue is empty");
        } else {
            if (adLayout == null) {
                // The container is passed for layout params, but the view is not attached. It is
                // added only after a successful load.
                adLayout = (NativeAdLayout) App.getLayoutInflater().inflate(nativeAd.getLayoutId(), container, false);
            }
            final Ad head = adHostQueue.peek();
            adLayout.setAdHost(head);
            // Reset before every attempt, including fallback attempts.
            adLayout.setLastFillTime(0);
            // This is the same object as the parameter. onError polls it, so each fallback walks
            // further down the copy made by refresh.
            final Queue<Ad> queue = adHostQueue;
            adLayout.loadAd(new NativeAdLayout.AdLoadCallback() {
                @Override
                public final void onSuccess(Object ad, boolean loaded) {
                    // A null context means the hosting screen has let go of this manager, so the
                    // result is dropped without binding.
                    if (context == null) {
                        Log.e(TAG, "NativeAd onAdLoaded when mContext == null. Progress Dialog is dismissed, do nothing");
                        return;
                    }
                    NativeAd loadedAd = (NativeAd) ad;
                    if (adLayout != null) {
                        adLayout.onAdBind(context, loadedAd);
                        // Only native-type ads get the AdChoices params, aligned to the parent's
                        // right edge.
                        if (loadedAd.type == NativeAd.AdType.TYPE_NATIVE) {
                            RelativeLayout.LayoutParams layoutParams = adLayout.getAdChoicesLayoutParams();
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            adLayout.onAdChoicesLayoutReady(layoutParams);
                        }
                        if (container != null) {
                            container.setVisibility(View.VISIBLE);
                            // If the ad is not marked loaded or came from a fallback host, the
                            // container fades in from alpha 0. Otherwise the view is swapped with
                            // no animation.
                            if (!loaded || fromFallback) {
                                container.setAlpha(0);
                                container.removeAllViews();
                                container.addView(adLayout);
                                container.animate().alpha(1);
                            } else {
                                container.removeAllViews();
                                container.addView(adLayout);
                            }
                            // This passes only when context is non-null and the layout is
                            // progress_dialog_native_ad_item. Only then do the four views grow to
                            // their dimension heights.
                            if (!(context == null || nativeAd.getLayoutId() != R.layout.progress_dialog_native_ad_item)) {
                                animateHeight(adLayout.findViewById(R.id.native_ad_cover_image), (int) context.getResources().getDimension(R.dimen.t152dp));
                                animateHeight(adLayout.findViewById(R.id.native_ad_call_to_action), (int) context.getResources().getDimension(R.dimen.t26dp));
                                animateHeight(adLayout.findViewById(R.id.native_ad_icon), (int) context.getResources().getDimension(R.dimen.t32dp));
                                animateHeight(adLayout.findViewById(R.id.native_ad_title), (int) context.getResources().getDimension(R.dimen.t32dp));
                            }
                        }
                    }
                    // Runs through App.runTask rather than inline. It releases this head's cached
                    // entry and then reloads from the full shared queue.
                    loadedAd.adStateListener = new NativeAd.AdStateListener() {
                        @Override
                        public final void onStateChanged(int adType) {
                            if (adType != NativeAd.AdType.TYPE_NATIVE && adType != NativeAd.AdType.TYPE_BANNER) {
                                int interstitial = NativeAd.AdType.TYPE_INTERSTITIAL;
                            }
                            App.runTask(new Runnable() {
                                @Override
                                public final void run() {
                                    head.release();
                                    refresh();
                                }
                            });
                        }
                    };
                    if (nativeAd != null) {
                        nativeAd.onAdLoaded(loadedAd);
                    }
                }

                @Override
                public final void onError(Error error) {
                    // The logged fail count is whatever the host has recorded. Nothing in this
                    // method changes it.
                    Log.e(TAG, "updateNativeAdView fail :" + error.getLocalizedMessage() + " type: " + head + " ContinueFailCount = " + head.getFailCount());
                    // Drops the failed head from this copy only. Example: [FB, AdMob] with FB
                    // failing leaves [AdMob] and retries with fromFallback true. If AdMob then
                    // fails, the copy is empty and the else branch runs.
                    queue.poll();
                    if (!queue.isEmpty()) {
                        Ad peek = (Ad) queue.peek();
                        Log.e(TAG, "request candidate nativeAd type: " + peek);
                        updateNativeAdView(queue, true);
                    } else {
                        Log.d(TAG, "All nativeAds is request fail, cancelAdTimer");
                        // Hides the container only when it has no child, so an ad shown earlier
                        // stays visible after a failed refresh.
                        if (container != null && container.getChildCount() == 0) {
                            Log.d(TAG, "All nativeAds is request fail and naitveAd had no cache content,show cross promote content");
                            container.setVisibility(View.GONE);
                        }
                    }
                    if (nativeAd != null) {
                        AdRequestCallback requestCallback = nativeAd;
                    }
                }
            });
        }
    }

    /**
     * Animates the view's height from its current height to i over 700 ms with deceleration,
     * making the view visible first. A view not yet laid out reports a height of 0, so it grows
     * from 0, for example from 0 to the t152dp height for the cover image.
     */
    private void animateHeight(final View view, int i) {
        int height = view.getHeight();
        view.setVisibility(View.VISIBLE);
        ValueAnimator ofInt = ValueAnimator.ofInt(new int[]{height, i});
        ofInt.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                // Writes the layout params height directly on each frame. requestLayout is needed
                // for the new height to take effect.
                view.getLayoutParams().height = ((Integer) valueAnimator.getAnimatedValue()).intValue();
                view.requestLayout();
            }
        });
        ofInt.setInterpolator(new DecelerateInterpolator());
        ofInt.setDuration(700);
        ofInt.start();
    }
}
