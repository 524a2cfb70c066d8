/*
 * Full-screen dialog offering three choices: watch a rewarded ad, buy the upgrade, or decline.
 * Watching and declining are reported to Analytics and close the dialog at once, with the watch
 * choice also forwarded to the RewardedAdListener. Buying starts a BillingManager purchase whose
 * result reaches the listener asynchronously; because that can arrive while the fragment is
 * paused, the resumed and dismissPending flags put off the dismissal until onResume. Tapping the
 * root view or cancelling the dialog is tracked the same way as declining.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.util.Analytics;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;

public class RewardedAdDialog extends BaseDialog {
    public static final String TAG = RewardedAdDialog.class.getSimpleName();

    /**
     * Supplied by the caller; every use checks it for null, so it may be left unset.
     */
    public RewardedAdListener callback;

    private View rootView;
    /**
     * Assigned in onCreateView, so the purchase handler only works once the view exists.
     */
    private BillingManager adManager = null;
    private TextView refuseText;
    private TextView purchaseText;
    private Button watchButton;
    private ActivityCallback activityCallback = null;
    /**
     * True only between onResume and onPause; while false, dismissal is deferred instead of done.
     */
    private boolean resumed = false;
    /**
     * Set when a purchase result asks to close while the dialog is paused; onResume acts on it.
     */
    private boolean dismissPending = false;

    private View.OnClickListener watchClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.trackRewardedAdAction(6);
            if(callback != null)
                callback.onWatchClicked();
            dismiss();
        }
    };
    private View.OnClickListener refuseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Analytics.trackRewardedAdAction(5);
            dismiss();
        }
    };
    private View.OnClickListener purchaseClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stops without tracking anything when BillingManager.checkPlayServices reports a
            // problem.
            if(!BillingManager.checkPlayServices(getActivity()))
                return;
            Analytics.trackRewardedAdAction(3);
            BillingManager.getInstance();
            adManager.purchase(getActivity(), new BillingManager.PurchaseCallback() {
                @Override
                public void onComplete() {
                    if(callback != null) {
                        callback.onPurchased();
                    }

                    if(resumed)
                        dismiss();
                    else
                        dismissPending = true;
                }

                @Override
                public void onError(int errorCode) {
                    if(callback != null) {
                        callback.onPurchaseResult(errorCode);
                    }

                    // Only error code 2 closes the dialog; any other code is just forwarded and
                    // the dialog stays open.
                    if(errorCode == 2) {
                        if(resumed)
                            dismiss();
                        else
                            dismissPending = true;
                    }
                }
            }, BillingManager.getUpgradeSku());
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requestFeature has to run before the dialog's content is set, which DialogFragment does
        // after onCreateView returns.
        this.getDialog().getWindow().setGravity(Gravity.FILL);
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        rootView = inflater.inflate(R.layout.watch_rewarded_ad_dialog, container,false);
        rootView.setOnClickListener(refuseClick);
        // Back-press cancellation is tracked with the same code as an explicit decline.
        cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Analytics.trackRewardedAdAction(5);
            }
        };
        TextView itemDescription = (TextView) rootView.findViewById(R.id.featureTextView);
        if(itemDescription != null) {
            // Each of the three upgrade strings is measured in a throwaway TextView with the same
            // typeface and size, wrapped at most t250dp wide with unlimited height, so extra
            // wrapped lines add to its height.
            int itemStringIds[] = {R.string.IAP_Upgrade_desc_item1, R.string.IAP_Upgrade_desc_item2, R.string.IAP_Upgrade_desc_item3};
            int itemStringHeights[] = new int[itemStringIds.length];

            for (int i = 0; i < itemStringIds.length; i++) {
                String descStr = getString(itemStringIds[i]);
                TextView item = new TextView(getActivity());
                item.setTypeface(itemDescription.getTypeface());
                item.setText(descStr);
                // getTextSize is in pixels while setTextSize(float) takes sp, so dividing by
                // scaledDensity keeps the probe at the same on-screen size.
                item.setTextSize(itemDescription.getTextSize() / getResources().getDisplayMetrics().scaledDensity);
                int descWidth = (int) getResources().getDimension(R.dimen.t250dp);
                item.measure(View.MeasureSpec.makeMeasureSpec(descWidth, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                itemStringHeights[i] = item.getMeasuredHeight();
            }

            int maxHeight = itemStringHeights[0];
            for (int i = 1; i < itemStringHeights.length; i++) {
                if (itemStringHeights[i] > maxHeight) {
                    maxHeight = itemStringHeights[i];
                }
            }
            // Fixing the height to the tallest measured string means any of the three fits without
            // the view changing size.
            itemDescription.setHeight(maxHeight);
        }

        watchButton = (Button)rootView.findViewById(R.id.watchBtn);
        watchButton.setOnClickListener(watchClick);

        purchaseText = (TextView)rootView.findViewById(R.id.purchaseTextView);
        purchaseText.setOnClickListener(purchaseClick);
        purchaseText.setPaintFlags(purchaseText.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

        refuseText = (TextView)rootView.findViewById(R.id.refuseTextView);
        refuseText.setOnClickListener(refuseClick);
        refuseText.setPaintFlags(refuseText.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);

        adManager = BillingManager.getInstance();
        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof ActivityCallback) {
            activityCallback = (ActivityCallback) activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (activityCallback != null) {
            activityCallback = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A dismissal requested while paused happens here, once the fragment is active again.
        if(dismissPending)
            dismiss();
        resumed = true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        rootView.setOnClickListener(null);
        watchButton.setOnClickListener(null);
        refuseText.setOnClickListener(null);
    }

    public RewardedAdDialog() {
        super();
        setStyle(STYLE_NO_FRAME, 0);
    }

    public interface ActivityCallback {

    }

    public interface RewardedAdListener {
        void onWatchClicked();
        void onPurchaseResult(int errorCode);
        void onPurchased();
    }
}
