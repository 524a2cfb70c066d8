/*
 * Shows the exit confirmation dialog and, for users without the upgrade flag, a native ad loaded
 * from a queue of ad hosts. Both exit buttons finish the hosting activity, and for upgraded users
 * so does the back key. onCreateView inflates the layout, picks the visible exit button from
 * BillingManager's upgrade flag and builds a one-host queue when none exists. onResume fades the
 * view in and posts showAdRunnable, which calls loadAds; loadAds hands a copy of the queue to
 * updateNativeAdView, which tries the head host and moves on to the next one after each error.
 * cancelPendingShow removes the posted runnable, and it runs before each new post, before
 * finishing and on dismiss.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.ads.Ad;
import com.pribelio.videoslideshow.musicvideomaker.ads.AdMobAd;
import com.pribelio.videoslideshow.musicvideomaker.ads.NativeAd;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.pribelio.videoslideshow.musicvideomaker.util.DebugLayoutUtils;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceUtils;

import java.util.ArrayDeque;
import java.util.Queue;

public class LeaveAppDialog extends com.pribelio.videoslideshow.musicvideomaker.widget.BaseDialog {
    private static final String TAG = LeaveAppDialog.class.getSimpleName();
    //  设置Leave App Dialog广告默认最小显示时间：创建广告请求到广告显示的最小间隔
    private static long minAdDelayMs = 700l;
    /**
     * Root of the inflated layout; a tap that reaches it outside the inner container dismisses the
     * dialog, and it also owns the message queue that showAdRunnable is posted to.
     */
    private View rootView;
    /**
     * Ad hosts tried in order by updateNativeAdView. It is built in onCreateView only while null,
     * and loadAds copies it, so hosts polled off the copy after a failure stay here for the next
     * load.
     */
    private Queue<Ad> adHostQueue;
    /**
     * Snapshot of BillingManager.isUpgradeFlagSet() taken in onCreateView; it picks the exit
     * button and whether the back key finishes the activity, while updateNativeAdView reads the
     * flag again on its own.
     */
    private boolean advancedFeatures = false;
    /**
     * Set false in onCreateView and true once an ad view has been added. While false, onResume
     * posts a delayed load and the success callback may show a view; while true, onResume calls
     * loadAds directly and the success callback adds nothing.
     */
    private boolean adDisplayed = true;
    /**
     * onResume fades the view in only for this layout, and the success callback resizes the ad's
     * children only while adLayoutId holds its default; onCreateView assigns both again to the
     * same values.
     */
    private int layoutId = R.layout.dialog_leave_app;
    private int adLayoutId = R.layout.leave_app_dialog_native_ad_item;
    /**
     * When set, onPause removes it from rootView's tree observer and clears it.
     */
    private ViewTreeObserver.OnDrawListener drawListener;
    /**
     * Pending runnable that calls loadAds. It clears this field after it runs, and
     * cancelPendingShow removes it from rootView's queue before it can run.
     */
    Runnable showAdRunnable;
    /**
     * The button being shrunk and its pre-draw listener, both installed by attachTextShrinker.
     * They are cleared together once the text fits, and onDismiss detaches the listener if it is
     * still set.
     */
    TextView shrinkTarget;
    ViewTreeObserver.OnPreDrawListener preDrawListener;
    /**
     * Installed only for upgraded users: the back key drops any pending ad load and finishes the
     * activity rather than only closing the dialog. Returning true consumes that key; any other
     * key returns false and keeps its default handling.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                android.app.Activity activity;
                cancelPendingShow();
                activity = getActivity();
                if (activity != null) {
                    activity.finish();
                }
                return true;
            }
            return false;
        }

    };
    /**
     * Start time in milliseconds of the current ad request, which the success callback subtracts
     * from the clock to test against minAdDelayMs. onResume sets it, and so does every
     * updateNativeAdView call, so a fallback request starts the wait over.
     */
    private long adRequestTime = 0l;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        layoutId = R.layout.dialog_leave_app;


        adLayoutId = R.layout.leave_app_dialog_native_ad_item;


        rootView = inflater.inflate(layoutId, container, false);
        advancedFeatures = BillingManager.isUpgradeFlagSet();


        // The window is set up here, while the view is still being created, because
        // requestWindowFeature only works before the dialog's content is set.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        if (rootView != null) {

            // An empty handler keeps clicks inside the container from falling through, so only
            // taps on the surrounding root view reach the dismiss handler below.
            rootView.findViewById(R.id.leave_app_dialog_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            // for Dismiss the Leave app Dialog when touch Outside
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissAllowingStateLoss();
                }
            });

            // Both exit buttons cancel the posted ad load before finishing, so loadAds is not left
            // queued behind the exit.
            rootView.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelPendingShow();
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });

            rootView.findViewById(R.id.btn_back_again_to_exit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelPendingShow();
                    final Activity activity = getActivity();
                    if (activity != null) {
                        activity.finish();
                    }
                }
            });

        }
        // Native Ad
        if (adHostQueue == null && adHostQueue == null) {

            Log.d(TAG, "load default nativeAd Id");

            // With no queue yet, a single AdMob host is made from the leave-app unit id with
            // priority 0, and each host in the queue is given a reference to the queue itself.
            adHostQueue = new ArrayDeque<Ad>();
            AdMobAd adHost = new AdMobAd((byte) 0);
            adHost.setAdUnitId(getString(R.string.KEY_AD_MOB_UNIT_ID_LEAVE_APP_DIALOG_NATIVE));
            adHost.priority = 0;
            adHost.markClicked();
            adHost.destroy();
            adHostQueue.offer(adHost);
            for (Ad a : adHostQueue) {
                a.setQueue(adHostQueue);
            }
        }

        // Upgraded users see the back-again button and everyone else the plain exit button; only
        // the visible button gets the text shrinker.
        if (advancedFeatures) {
            rootView.findViewById(R.id.btn_back_again_to_exit).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.btn_exit).setVisibility(View.GONE);
            attachTextShrinker((TextView) rootView.findViewById(R.id.btn_back_again_to_exit));
        } else {
            rootView.findViewById(R.id.btn_back_again_to_exit).setVisibility(View.GONE);
            rootView.findViewById(R.id.btn_exit).setVisibility(View.VISIBLE);
            attachTextShrinker((TextView) rootView.findViewById(R.id.btn_exit));

        }

        // The ad container starts hidden; updateNativeAdView makes it visible once an ad has
        // loaded.
        rootView.findViewById(R.id.native_ad_container).setVisibility(View.GONE);

        adDisplayed = false;

        // the back key finishes the activity
        if (advancedFeatures) {
            // A view must be focusable in touch mode and hold focus to receive key events, which
            // keyListener needs in order to see the back key.
            if (rootView != null) {
                rootView.setFocusableInTouchMode(true);
                rootView.requestFocus();
                rootView.setOnKeyListener(keyListener);
            }
        }

        return rootView;

    }


    @Override
    public void onResume() {
        super.onResume();
        setCancelable(true);
        // Maximize Window Size
        if (getDialog() != null) {
            getDialog().getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, DeviceUtils.getScreenHeight());
        }

        if (layoutId == R.layout.dialog_leave_app && rootView != null) {

            getResources().getDimension(R.dimen.text_edit_dialog_label_size);

            rootView.setVisibility(View.VISIBLE);
            // Fades rootView from alpha 0 to 1 over 1000 ms at a constant rate.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animationValue = (float) animation.getAnimatedValue();

                    rootView.setAlpha(animationValue);
                    rootView.requestLayout();

                }
            });
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.setDuration(1000);
            valueAnimator.start();

        }

        // Before any ad has been shown, the load is posted through rootView's queue so it runs
        // after the current work, and cancelPendingShow first ensures at most one such runnable is
        // queued. Once an ad has been shown, loadAds runs at once.
        if (!adDisplayed) {
            if (rootView != null && rootView != null) {
                if (App.isAdLoadEnabled()) {
                    cancelPendingShow();
                    showAdRunnable = new Runnable() {

                        @Override
                        public void run() {
                            //   prevent the leaky visual
                            if (getActivity() != null) {
                                loadAds();
                            }
                            showAdRunnable = null;
                        }
                    };

                    adRequestTime = System.currentTimeMillis();
                    rootView.postDelayed(showAdRunnable, 0);


                }
            }
        } else {
            loadAds();
        }

    }

    /**
     * Leaving the foreground closes the dialog; dismissAllowingStateLoss avoids the exception a
     * plain dismiss throws once the activity's state has been saved.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (drawListener != null) {
            if (rootView != null) {
                rootView.getViewTreeObserver().removeOnDrawListener(drawListener);
            }
            drawListener = null;
        }
        dismissAllowingStateLoss();
    }

    /**
     * Passes a copy of the queue, because the error path polls failed hosts off its head.
     */
    final void loadAds() {
        Queue<Ad> newAdHostQueue = new ArrayDeque<>(adHostQueue);
        updateNativeAdView(newAdHostQueue, false);
    }

    /**
     * Detaches the text shrinker if it is still running and drops any posted ad load.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if (preDrawListener != null && shrinkTarget != null) {
            shrinkTarget.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }

        cancelPendingShow();

    }


    /**
     * Loads the queue's head host into a freshly inflated NativeAdLayout. continueFail is true on
     * retries after a failed host: a cached ad on a first attempt is swapped in without fading,
     * while fresh ads and retries fade in from alpha 0. In both paths, if no more than
     * minAdDelayMs has passed since adRequestTime, the view is added after the remainder; with the
     * 700 ms minimum, a load that finishes after 300 ms waits another 400 ms.
     */
    private void updateNativeAdView(final Queue<Ad> nativeAdHostQueue, final boolean continueFail) {

        final RelativeLayout nativeAdContainer = (RelativeLayout) rootView.findViewById(R.id.native_ad_container);

        // Upgraded users get no ad: the container is hidden and no request is made.
        if (BillingManager.isUpgradeFlagSet()) {
            Log.d(TAG, "updateNativeAdView | enable advancedFeatures, hide Ad");
            if (nativeAdContainer != null) {
                nativeAdContainer.setVisibility(View.GONE);
            }
        } else {
            // With no host left to try, the container is left as it is.
            if (nativeAdHostQueue == null || nativeAdHostQueue.isEmpty()) {
                Log.e(TAG, "nativeAdHostQueue is empty");
                return;
            }

            final NativeAdLayout adView = (NativeAdLayout) App.getLayoutInflater().inflate(adLayoutId, nativeAdContainer, false);


            // peek rather than poll: the host stays at the head until onError removes it, so the
            // retry there finds the next host at the head.
            final Ad currentAd = nativeAdHostQueue.peek();

            adRequestTime = System.currentTimeMillis();

            adView.setAdHost(currentAd);
            adView.loadAd(new NativeAdLayout.AdLoadCallback() {
                @Override
                public void onSuccess(Object ad, boolean isFromCache) {

                    // The dialog may have closed before the ad arrived; a null activity means the
                    // fragment is detached, so the views are left alone.
                    if (getActivity() == null) {
                        // prevent causing a crash
                        Log.e(TAG, "NativeAd onAdLoaded when getActivity == null. Progress Dialog is dismissed, do nothing");
                        return;
                    }

                    final NativeAd nativeAd = (NativeAd) ad;
                    if (nativeAdContainer == null || adView == null) {
                        return;
                    }

                    adView.onAdBind(getActivity(), nativeAd);

                    if (isFromCache && !continueFail) {
                        nativeAdContainer.removeAllViews();
                        if (!adDisplayed) {
                            long showingDelay = System.currentTimeMillis() - adRequestTime;
                            // A delay exactly equal to minAdDelayMs takes the delayed branch with
                            // a wait of zero.
                            if (showingDelay > minAdDelayMs) {
                                nativeAdContainer.addView(adView);
                                nativeAdContainer.setVisibility(View.VISIBLE);

                                // Adjust the dialog height

                                if (getActivity() != null && adLayoutId == R.layout.leave_app_dialog_native_ad_item) {
                                    // Animates the cover image, call-to-action, icon and title
                                    // from their current heights to fixed dimension sizes, each
                                    // over 400 ms.
                                    animateViewHeight(adView.findViewById(R.id.native_ad_cover_image),
                                            (int) getResources().getDimension(R.dimen.t152dp));

                                    animateViewHeight(adView.findViewById(R.id.native_ad_call_to_action),
                                            (int) getResources().getDimension(R.dimen.t36dp));

                                    animateViewHeight(adView.findViewById(R.id.native_ad_icon),
                                            (int) getResources().getDimension(R.dimen.t43dp));

                                    animateViewHeight(adView.findViewById(R.id.native_ad_title),
                                            (int) getResources().getDimension(R.dimen.t43dp));

                                }

                                adDisplayed = true;


                            } else {
                                // Runs the same steps after the rest of the minimum wait; inside,
                                // getActivity() is checked again before the resizing, because the
                                // dialog may have closed during the wait.
                                nativeAdContainer.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        nativeAdContainer.addView(adView);
                                        nativeAdContainer.setVisibility(View.VISIBLE);

                                        // Adjust the dialog height

                                        if (getActivity() != null && adLayoutId == R.layout.leave_app_dialog_native_ad_item) {
                                            animateViewHeight(adView.findViewById(R.id.native_ad_cover_image),
                                                    (int) getResources().getDimension(R.dimen.t152dp));

                                            animateViewHeight(adView.findViewById(R.id.native_ad_call_to_action),
                                                    (int) getResources().getDimension(R.dimen.t36dp));

                                            animateViewHeight(adView.findViewById(R.id.native_ad_icon),
                                                    (int) getResources().getDimension(R.dimen.t43dp));

                                            animateViewHeight(adView.findViewById(R.id.native_ad_title),
                                                    (int) getResources().getDimension(R.dimen.t43dp));

                                        }

                                        adDisplayed = true;


                                    }
                                }, minAdDelayMs - showingDelay);

                            }

                        }
                    } else {
                        if (!adDisplayed) {
                            long showingDelay = System.currentTimeMillis() - adRequestTime;
                            if (showingDelay > minAdDelayMs) {

                                // Fade-in path: the container becomes visible at alpha 0, takes
                                // the new view in place of any old one, then animates to full
                                // opacity.
                                nativeAdContainer.setVisibility(View.VISIBLE);
                                nativeAdContainer.setAlpha(0);
                                nativeAdContainer.removeAllViews();
                                nativeAdContainer.addView(adView);
                                nativeAdContainer.animate().alpha(1);

                                // Adjust the dialog height

                                if (getActivity() != null && adLayoutId == R.layout.leave_app_dialog_native_ad_item) {
                                    animateViewHeight(adView.findViewById(R.id.native_ad_cover_image),
                                            (int) getResources().getDimension(R.dimen.t152dp));

                                    animateViewHeight(adView.findViewById(R.id.native_ad_call_to_action),
                                            (int) getResources().getDimension(R.dimen.t36dp));

                                    animateViewHeight(adView.findViewById(R.id.native_ad_icon),
                                            (int) getResources().getDimension(R.dimen.t43dp));

                                    animateViewHeight(adView.findViewById(R.id.native_ad_title),
                                            (int) getResources().getDimension(R.dimen.t43dp));

                                }

                                adDisplayed = true;

                            } else {
                                // Same fade-in steps, deferred until minAdDelayMs has passed since
                                // the request.
                                nativeAdContainer.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {

                                        nativeAdContainer.setVisibility(View.VISIBLE);
                                        nativeAdContainer.setAlpha(0);
                                        nativeAdContainer.removeAllViews();
                                        nativeAdContainer.addView(adView);
                                        nativeAdContainer.animate().alpha(1);

                                        // Adjust the dialog height

                                        if (getActivity() != null && adLayoutId == R.layout.leave_app_dialog_native_ad_item) {
                                            animateViewHeight(adView.findViewById(R.id.native_ad_cover_image),
                                                    (int) getResources().getDimension(R.dimen.t152dp));

                                            animateViewHeight(adView.findViewById(R.id.native_ad_call_to_action),
                                                    (int) getResources().getDimension(R.dimen.t36dp));

                                            animateViewHeight(adView.findViewById(R.id.native_ad_icon),
                                                    (int) getResources().getDimension(R.dimen.t43dp));

                                            animateViewHeight(adView.findViewById(R.id.native_ad_title),
                                                    (int) getResources().getDimension(R.dimen.t43dp));

                                        }

                                        adDisplayed = true;

                                    }
                                }, minAdDelayMs - showingDelay);
                            }

                        }
                    }

                    // For TYPE_NATIVE ads, the ad-choices badge's layout params are aligned to the
                    // right edge of their parent before being handed back to the ad view.
                    if (nativeAd.type == NativeAd.AdType.TYPE_NATIVE) {
                        RelativeLayout.LayoutParams adAttributionLayoutParams = adView.getAdChoicesLayoutParams();
                        adAttributionLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        adView.onAdChoicesLayoutReady(adAttributionLayoutParams);
                    }

                    if (nativeAd.type != NativeAd.AdType.TYPE_NATIVE && nativeAd.type != NativeAd.AdType.TYPE_BANNER) {
                        int nativeErrorType = NativeAd.AdType.TYPE_INTERSTITIAL;
                    }

                    // Any later state change of this ad releases the host that loaded it, through
                    // App.runTask.
                    nativeAd.adStateListener = new NativeAd.AdStateListener() {
                        @Override
                        public void onStateChanged(int state) {
                            if (state != NativeAd.AdType.TYPE_NATIVE && state != NativeAd.AdType.TYPE_BANNER) {
                                int errorType = NativeAd.AdType.TYPE_INTERSTITIAL;
                            }

                            App.runTask(new Runnable() {

                                @Override
                                public void run() {
                                    currentAd.release();
                                }
                            });

                        }
                    };

                    // After each successful load, refreshes the debug panel found under
                    // debugLayout in the activity.
                    DebugLayoutUtils.refreshDebugLayout(getActivity(), (LinearLayout) getActivity().findViewById(R.id.debugLayout));
                }

                // Drops the failed host and, if another remains, retries with continueFail true.
                // Once every host has failed, the container is hidden only when it holds no child,
                // so an ad already shown stays in place.
                @Override
                public void onError(Error error) {
                    Log.e(TAG, "updateNativeAdView fail :" + error.getLocalizedMessage() +
                            " type: " + currentAd
                            + " ContinueFailCount = " + currentAd.getFailCount());
                    // Update the queue
                    if (nativeAdHostQueue != null) {
                        nativeAdHostQueue.poll();
                        if (!nativeAdHostQueue.isEmpty()) {
                            Ad nextNativeAdHost = nativeAdHostQueue.peek();
                            Log.e(TAG, "request candidate nativeAd type: " + nextNativeAdHost);
                            //loadNextNativeHost
                            updateNativeAdView(nativeAdHostQueue, true);
                        } else {
                            Log.d(TAG, "All nativeAds is request fail, cancelAdTimer");

                            if (nativeAdContainer != null) {
                                if (nativeAdContainer.getChildCount() == 0) {
                                    Log.d(TAG,
                                            "All nativeAds is request fail and naitveAd had no cache content,show " +
                                                    "cross promote content");
                                    nativeAdContainer.setVisibility(View.GONE);
                                }
                            }


                        }
                    }
                }
            });
        }


    }


    /**
     * On each pre-draw pass, cuts target's text size by 10% while it wraps to more than one line,
     * so 20 px becomes 18 px, then 16.2 px, until the text fits. While the view has text but no
     * width yet, it waits for layout. Otherwise it makes the view visible and unregisters itself.
     */
    private void attachTextShrinker(TextView target) {
        // Any earlier shrinker is detached first, so only one pre-draw listener is active at a
        // time.
        if (shrinkTarget != null && preDrawListener != null) {
            shrinkTarget.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        }
        shrinkTarget = target;

        final TextView view = target;

        preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                if (view.getWidth() > 0 && view.getLineCount() > 1) {
                    float newSize = (float) (view.getTextSize() * 0.9);
                    view.setTextSize(TypedValue.COMPLEX_UNIT_PX, newSize);
                } else if (view.getWidth() == 0 && view.getTextSize() > 0 && view.getText().length() > 0) {
                    // layout isn't ready yet, do nothing
                } else {
                    view.setVisibility(View.VISIBLE);
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    // The fields are cleared only if they still refer to this listener, so a newer
                    // shrinker installed since then is left in place.
                    if (preDrawListener == this && shrinkTarget == view) {
                        preDrawListener = null;
                        shrinkTarget = null;
                    }
                }
                // Returning true lets every frame draw, including frames at the in-between sizes.
                return true;
            }
        };
        target.getViewTreeObserver().addOnPreDrawListener(preDrawListener);

    }

    /**
     * Removes the queued ad-load runnable, if any, from rootView and clears the field; calling it
     * again with nothing pending only clears the field.
     */
    final void cancelPendingShow() {

        if (rootView != null && showAdRunnable != null) {

            rootView.removeCallbacks(showAdRunnable);

        }

        showAdRunnable = null;

    }

    /**
     * Animates the view's layout height from its current height to targetHeight over 400 ms,
     * slowing toward the end, and makes the view visible first. A view with no layout yet reports
     * height 0 and grows from zero.
     */
    private void animateViewHeight(final View view, final int targetHeight) {
        final int originalHeight = view.getHeight();
        view.setVisibility(View.VISIBLE);
        ValueAnimator valueAnimator = ValueAnimator.ofInt(originalHeight, targetHeight);
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                view.getLayoutParams().height = ((Integer) animation.getAnimatedValue()).intValue();
                view.requestLayout();
            }
        });
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.setDuration(400);
        valueAnimator.start();
    }


}
