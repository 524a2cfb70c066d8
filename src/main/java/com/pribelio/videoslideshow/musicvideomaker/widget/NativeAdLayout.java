/*
 * RelativeLayout that asks an Ad host for a native ad and reports the outcome to an
 * AdLoadCallback. loadAd refuses when no host is set, or when it is called within reloadLimitTime
 * milliseconds of the last fill. It calls load() before the first fill and show() after one.
 * onAdLoaded records the fill time and forwards the ad, while onAdFinished reports failure. On
 * detach, the layout removes its text pre-draw listener, clears Glide requests on the icon and
 * cover image, and unhooks the host.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.ads.Ad;
import com.pribelio.videoslideshow.musicvideomaker.ads.AdLoader;
import com.pribelio.videoslideshow.musicvideomaker.ads.FacebookAd;
import com.pribelio.videoslideshow.musicvideomaker.ads.NativeAd;

public class NativeAdLayout extends RelativeLayout implements AdLoader.AdCallback, AdLoader.OnAdLoadedListener {
    private static final String TAG = NativeAdLayout.class.getSimpleName();
    /**
     * Minimum gap in milliseconds between fills, compared against System.currentTimeMillis()
     * differences.
     */
    private long reloadLimitTime;
    private AdLoadCallback callback;
    /**
     * Time of the last successful fill in milliseconds; 0 means none yet, which skips the
     * throttle.
     */
    private long lastFillTime;
    private Ad adHost;
    TextView adTextView;
    ViewTreeObserver.OnPreDrawListener preDrawListener;

    public NativeAdLayout(Context context) {
        super(context);
        this.reloadLimitTime = FacebookAd.LOAD_TIMEOUT;
    }

    public NativeAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.reloadLimitTime = FacebookAd.LOAD_TIMEOUT;
    }

    public NativeAdLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.reloadLimitTime = FacebookAd.LOAD_TIMEOUT;
    }

    public final void onAdBind(Context context, NativeAd ad) {
    }

    public final void onAdChoicesLayoutReady(RelativeLayout.LayoutParams layoutParams) {
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A shrink still in progress is stopped, so the listener is not left on the text view's
        // observer.
        if (this.adTextView != null && this.preDrawListener != null) {
            ViewTreeObserver observer = this.adTextView.getViewTreeObserver();
            observer.removeOnPreDrawListener(this.preDrawListener);
        }

        ImageView mainAdIcon = (ImageView) this.findViewById(R.id.native_ad_icon);
        ImageView mainAdImage = (ImageView) this.findViewById(R.id.native_ad_cover_image);
        if (mainAdIcon != null) {
            Glide.clear(mainAdIcon);
        }

        if (mainAdImage != null) {
            Glide.clear(mainAdImage);
        }

        // Clearing the host's listener, callback and ad keeps it from calling back into this
        // detached layout.
        if (this.adHost != null) {
            this.adHost.setLoadListener(null);
            this.adHost.setCallback(null);
            this.adHost.setNativeAd(null);
        }

    }

    public void setAdHost(Ad adHost) {
        this.adHost = adHost;
    }

    public long getReloadLimitTime() {
        return this.reloadLimitTime;
    }

    public void setReloadLimitTime(long interval) {
        this.reloadLimitTime = interval;
    }

    public long getLastFillTime() {
        return this.lastFillTime;
    }

    public void setLastFillTime(long lastFillTime) {
        this.lastFillTime = lastFillTime;
    }

    public RelativeLayout.LayoutParams getAdChoicesLayoutParams() {
        return null;
    }

    public final void loadAd(AdLoadCallback callback) {
        if (this.adHost == null) {
            // callback must be non-null here, since the error is reported through it.
            callback.onError(new Error("adHost and queryNativeAdCallBack can not be null"));
        } else {
            boolean ThirdPartAd = false;
            // With reloadLimitTime 30,000 and a fill at time t, a call at t + 20,000 is refused,
            // while one at t + 40,000 goes on to show().
            if (this.lastFillTime != 0L) {
                long curTime = System.currentTimeMillis();
                if (curTime - this.lastFillTime <= this.reloadLimitTime) {
                    callback.onError(new Error("The interval of lastFillTime is less then " + this.reloadLimitTime + " ms"));
                    return;
                }

                ThirdPartAd = true;
            }

            // The stored callback replaces any earlier one, so only the latest caller hears the
            // result.
            this.adHost.setLoadListener(this);
            this.adHost.setCallback(this);
            this.adHost.disableRetry();
            this.callback = callback;
            if (ThirdPartAd) {
                this.adHost.show();
            } else {
                this.adHost.load();
            }

        }
    }

    @Override
    public final void onAdLoaded(Object result) {
        NativeAd nativeAd = (NativeAd) result;
        // The fill time is stamped before onSuccess runs, so a loadAd call made inside that
        // callback is throttled.
        this.lastFillTime = System.currentTimeMillis();
        if (this.callback != null) {
            this.callback.onSuccess(nativeAd, nativeAd.isLoaded());
        }

    }

    @Override
    public final void onAdFinished() {
        if (this.callback != null) {
            this.callback.onError(new Error("load NativeAd failed"));
        }

    }

    /**
     * Any listener attached earlier is removed first, so at most one text view is tracked at a
     * time.
     */
    private void attachAutoShrink(TextView textView) {
        if (this.adTextView != null && this.preDrawListener != null) {
            ViewTreeObserver observer = this.adTextView.getViewTreeObserver();
            observer.removeOnPreDrawListener(this.preDrawListener);
        }

        final int maxLines = 1;
        this.adTextView = textView;
        // Shrinks the text by 10% per frame until it fits on one line, then shows it.
        this.preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                ViewTreeObserver observer;
                if (textView.getWidth() > 0 && textView.getLineCount() > maxLines) {
                    float currentSize = textView.getTextSize();
                    float newSize = (float) ((double) currentSize * 0.9D);
                    // Unit 0 is TypedValue.COMPLEX_UNIT_PX, matching the pixel value from
                    // getTextSize(); a 20 pixel text goes to 18, then 16.2, on each redraw that
                    // still wraps.
                    textView.setTextSize(0, newSize);
                } else if (textView.getWidth() == 0 && textView.getTextSize() > 0.0F && textView.getText().length() > 0) {
                    return true;
                } else {
                    // Once the text fits, or there is nothing to measure, the view is shown and
                    // the listener removes itself. The fields are cleared only if they still refer
                    // to this pair, so a newer attach is not wiped.
                    textView.setVisibility(View.VISIBLE);
                    observer = textView.getViewTreeObserver();
                    observer.removeOnPreDrawListener(this);
                    if (NativeAdLayout.this.preDrawListener == this && NativeAdLayout.this.adTextView == textView) {
                        NativeAdLayout.this.preDrawListener = null;
                        NativeAdLayout.this.adTextView = null;
                    }
                }

                // Returning true lets every frame draw, including those drawn while the text is
                // still shrinking.
                return true;
            }
        };
        ViewTreeObserver observer = this.adTextView.getViewTreeObserver();
        observer.addOnPreDrawListener(this.preDrawListener);
    }

    /**
     * Receives either the ad with its isLoaded() state or an Error describing why no ad was given.
     */
    public interface AdLoadCallback {
        void onSuccess(Object nativeAd, boolean loaded);

        void onError(Error error);
    }
}
