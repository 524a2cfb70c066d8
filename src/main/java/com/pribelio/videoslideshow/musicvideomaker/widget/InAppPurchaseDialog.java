/*
 * Shows a full-screen upgrade offer: a pager of feature images with dot indicators and a
 * description, plus purchase, refuse and restore actions. inflateLayout builds every view, takes
 * the billing manager and starts a price query whose result is added to the purchase button. It
 * runs again on a configuration change and keeps currentPage. Results can arrive while the dialog
 * is paused, so pendingDismiss holds a dismissal until onResume, and resumed tells which case
 * applies; RestoreClickListener reads and writes both fields too.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.util.Analytics;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.pribelio.videoslideshow.musicvideomaker.util.DeviceCapabilityDetector;
import com.pribelio.videoslideshow.musicvideomaker.util.InventoryQueryCallback;

import java.util.ArrayList;
import java.util.List;

public final class InAppPurchaseDialog extends BaseDialog {
   private ViewPager pager;
   private Button purchaseButton;
   private TextView refuseView;
   private TextView restoreView;
   private TextView featureTextView;
   private View rootView;
   private InAppPurchaseDialog.ActivityHost host = null;
   /**
    * Finds the tapped indicator's position among the indicator layout's children and moves the
    * pager there; the page change listener then updates the selection and the text.
    */
   private OnClickListener indicatorClickListener = new OnClickListener() {
      @Override
      public final void onClick(View view) {
         for(int index = 0; index < InAppPurchaseDialog.this.indicatorLayout.getChildCount(); ++index) {
            if (InAppPurchaseDialog.this.indicatorLayout.getChildAt(index).equals(view)) {
               InAppPurchaseDialog.this.pager.setCurrentItem(index);
               break;
            }
         }

      }
   };
   /**
    * Holds one indicator per page; its tag stores the selected position as an Integer, which
    * PageChangeListener reads to deselect the previous dot.
    */
   LinearLayout indicatorLayout;
   /**
    * Zero-based selected page, kept when the layout is inflated again so the pager and indicators
    * return to the same page.
    */
   public int currentPage = 0;
   /**
    * Pages in order: an optional resolution image, then no-watermark, then no-ads;
    * updateFeatureText relies on this order.
    */
   private ArrayList<View> pageViews;
   private OnClickListener purchaseClickListener = new OnClickListener() {
      @Override
      public final void onClick(View view) {
         // A purchase starts only when checkPlayServices accepts the activity; otherwise the tap
         // does nothing.
         if (BillingManager.checkPlayServices(InAppPurchaseDialog.this.getActivity())) {
            Analytics.trackIapDialogAction(3);
            BillingManager billingManager = InAppPurchaseDialog.this.billing;
            Activity activity = InAppPurchaseDialog.this.getActivity();
            BillingManager.PurchaseCallback callback = new BillingManager.PurchaseCallback() {
               @Override
               public final void onComplete() {
                  if (InAppPurchaseDialog.this.listener != null) {
                     InAppPurchaseDialog.this.listener.onPurchased();
                  }

                  // dismiss() commits a fragment transaction, so while paused the close is
                  // recorded in pendingDismiss and done in onResume.
                  if (InAppPurchaseDialog.this.resumed) {
                     InAppPurchaseDialog.this.dismiss();
                  } else {
                     InAppPurchaseDialog.this.pendingDismiss = true;
                  }
               }

               @Override
               public final void onError(int errorCode) {
                  if (InAppPurchaseDialog.this.listener != null) {
                     InAppPurchaseDialog.this.listener.onPurchaseFailed(errorCode);
                  }

                  // Every error reaches the listener, but only code 2 also closes the dialog;
                  // other codes leave it open for another attempt.
                  if (errorCode == 2) {
                     if (InAppPurchaseDialog.this.resumed) {
                        InAppPurchaseDialog.this.dismiss();
                     } else {
                        InAppPurchaseDialog.this.pendingDismiss = true;
                     }
                  }

               }
            };
            BillingManager.getInstance();
            billingManager.purchase(activity, callback, BillingManager.getUpgradeSku());
         }

      }
   };
   /**
    * Set on the refuse text and also on the root view, so a root tap that no child handles also
    * closes the dialog as a refusal.
    */
   private OnClickListener refuseClickListener = new OnClickListener() {
      @Override
      public final void onClick(View view) {
         Analytics.trackIapDialogAction(5);
         if (InAppPurchaseDialog.this.listener != null) {
            InAppPurchaseDialog.this.listener.onDismissed();
         }

         InAppPurchaseDialog.this.dismiss();
      }
   };
   private OnClickListener restoreClickListener = new RestoreClickListener(this);
   /**
    * Assigned in inflateLayout, so purchase and restore clicks depend on the layout having been
    * built.
    */
   public BillingManager billing = null;
   /**
    * Optional; every use checks it for null first.
    */
   public InAppPurchaseDialog.PurchaseListener listener;
   /**
    * True between onResume and onPause; decides whether a finished purchase dismisses now or must
    * wait.
    */
   boolean resumed = false;
   boolean pendingDismiss = false;

   public InAppPurchaseDialog() {
      // Style 2 is DialogFragment.STYLE_NO_FRAME; theme 0 lets the fragment pick the default theme
      // for that style.
      this.setStyle(2, 0);
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Gravity 119 is Gravity.FILL, feature 1 is Window.FEATURE_NO_TITLE and 1024 is
      // FLAG_FULLSCREEN; requestFeature has to run before the dialog's content is set.
      this.getDialog().getWindow().setGravity(119);
      this.getDialog().getWindow().requestFeature(1);
      this.getDialog().getWindow().setFlags(1024, 1024);
      this.inflateLayout(inflater, container);
      return this.rootView;
   }

   @Override
   public final void onAttach(Activity activity) {
      super.onAttach(activity);
      // The activity is kept as host only when it implements ActivityHost; otherwise host stays
      // null.
      if (activity instanceof InAppPurchaseDialog.ActivityHost) {
         this.host = (InAppPurchaseDialog.ActivityHost)activity;
      }

   }

   @Override
   public final void onDetach() {
      super.onDetach();
      if (this.host != null) {
         this.host = null;
      }

   }

   @Override
   public final void onPause() {
      super.onPause();
      this.resumed = false;
   }

   @Override
   public final void onResume() {
      super.onResume();
      // Carries out a dismissal put off while paused, before the dialog is marked as resumed.
      if (this.pendingDismiss) {
         this.dismiss();
      }

      this.resumed = true;
   }

   /**
    * Builds the whole view tree and binds every view field to the new views. Both onCreateView and
    * onConfigurationChanged call it, so each call also starts a new price query.
    */
   private void inflateLayout(LayoutInflater inflater, ViewGroup container) {
      this.rootView = inflater.inflate(R.layout.in_app_purchase_dialog, container, false);
      this.rootView.setOnClickListener(this.refuseClickListener);
      // Replaces the inherited cancel listener with one bound to this dialog.
      this.cancelListener = new CancelListener(this);
      this.featureTextView = (TextView)this.rootView.findViewById(R.id.featureTextView);
      TextView featureView;
      if ((featureView = (TextView)this.rootView.findViewById(R.id.featureTextView)) != null) {
         // Give the feature text the height of the tallest description so the layout doesn't jump between pages
         int index = 0;
         int[] descriptionIds = new int[]{R.string.IAP_Upgrade_desc_item1, R.string.IAP_Upgrade_desc_item2, R.string.IAP_Upgrade_desc_item3};
         int[] heights = new int[descriptionIds.length];

         for(int i = 0; i < heights.length; ++i) {
            String description = this.getString(descriptionIds[i]);
            TextView measureView = new TextView(this.getActivity());
            measureView.setTypeface(featureView.getTypeface());
            measureView.setText(description);
            // getTextSize returns pixels while setTextSize(float) takes sp, so dividing by
            // scaledDensity keeps the size; e.g. 42px at scaledDensity 3 becomes 14sp.
            measureView.setTextSize(featureView.getTextSize() / this.getResources().getDisplayMetrics().scaledDensity);
            // Width is capped at the t250dp dimension with AT_MOST and height is unconstrained, so
            // the measured height follows how many lines the text wraps to.
            measureView.measure(MeasureSpec.makeMeasureSpec((int)this.getResources().getDimension(R.dimen.t250dp), MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            heights[i] = measureView.getMeasuredHeight();
         }

         // The tallest of the three heights wins; e.g. 60, 90 and 60 give 90.
         int maxHeight = heights[0];

         for(index = 1; index < heights.length; ++index) {
            if (heights[index] > maxHeight) {
               maxHeight = heights[index];
            }
         }

         featureView.setHeight(maxHeight);
      }

      this.pager = (ViewPager)this.rootView.findViewById(R.id.iapViewPager);
      ImageView noWatermarkImage = new ImageView(this.getActivity().getApplicationContext());
      noWatermarkImage.setImageDrawable(ContextCompat.getDrawable(this.getActivity().getApplicationContext(), R.drawable.icon_iap_no_water_mark));
      ImageView noAdsImage = new ImageView(this.getActivity().getApplicationContext());
      noAdsImage.setImageDrawable(ContextCompat.getDrawable(this.getActivity().getApplicationContext(), R.drawable.icon_iap_no_ads));
      this.pageViews = new ArrayList();
      // The resolution page is added only when the 1080 check passes, with the UHD icon if the
      // 2160 check also passes; otherwise there are two pages.
      if (DeviceCapabilityDetector.supports1080To1080Encode()) {
         ImageView resolutionImage = new ImageView(this.getActivity().getApplicationContext());
         if (DeviceCapabilityDetector.supports2160To2160Encode()) {
            resolutionImage.setImageDrawable(ContextCompat.getDrawable(this.getActivity().getApplicationContext(), R.drawable.icon_iap_uhd));
         } else {
            resolutionImage.setImageDrawable(ContextCompat.getDrawable(this.getActivity().getApplicationContext(), R.drawable.icon_iap_full_hd));
         }

         this.pageViews.add(resolutionImage);
      }

      this.pageViews.add(noWatermarkImage);
      this.pageViews.add(noAdsImage);
      // Indicators are made from pageViews, so the list must be filled first.
      this.setupIndicators();
      this.pager.setAdapter(new InAppPurchaseDialog.ImagePagerAdapter(this.pageViews));
      this.pager.setCurrentItem(this.currentPage);
      this.pager.addOnPageChangeListener(new PageChangeListener(this));
      this.updateFeatureText();
      this.purchaseButton = (Button)this.rootView.findViewById(R.id.purchaseBtn);
      this.purchaseButton.setOnClickListener(this.purchaseClickListener);
      this.refuseView = (TextView)this.rootView.findViewById(R.id.refuseTextView);
      this.refuseView.setOnClickListener(this.refuseClickListener);
      // Paint flag 8 is Paint.UNDERLINE_TEXT_FLAG.
      this.refuseView.setPaintFlags(this.refuseView.getPaintFlags() | 8);
      this.restoreView = (TextView)this.rootView.findViewById(R.id.restoreTextView);
      this.restoreView.setOnClickListener(this.restoreClickListener);
      this.restoreView.setPaintFlags(this.restoreView.getPaintFlags() | 8);
      this.billing = BillingManager.getInstance();
      BillingManager billingManager = this.billing;
      BillingManager.getInstance();
      String sku = BillingManager.getUpgradeSku();
      // Appends the price (if known) to the purchase button's label
      BillingManager.ProductCallback priceCallback = new BillingManager.ProductCallback() {
         // Posts the label change to the UI thread, and skips it when the fragment has no activity
         // or the button is null.
         private void appendToButton(final String suffix) {
            Activity activity = InAppPurchaseDialog.this.getActivity();
            if (activity != null) {
               activity.runOnUiThread(new Runnable() {
                  @Override
                  public final void run() {
                     if (InAppPurchaseDialog.this.purchaseButton != null) {
                        String label = InAppPurchaseDialog.this.purchaseButton.getText() + suffix;
                        InAppPurchaseDialog.this.purchaseButton.setText(label);
                     }

                  }
               });
            }

         }

         @Override
         public final void onFailure() {
            // An empty suffix leaves the label unchanged.
            this.appendToButton("");
         }

         @Override
         public final void onSuccess(String price) {
            this.appendToButton(" (" + price + ")");
         }
      };
      // Queries the price of the single upgrade sku when the manager isn't disposed or its setup
      // state is 0; otherwise the button keeps its plain label.
      if (!billingManager.disposed || billingManager.setupState == 0) {
         ArrayList<String> skus = new ArrayList();
         skus.add(sku);
         billingManager.queryInventory(skus, new InventoryQueryCallback(billingManager, priceCallback, sku));
      } else {
         Integer.valueOf(billingManager.setupState);
         priceCallback.onFailure();
      }
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      // Removes the click listeners so the old views no longer hold this fragment's listeners.
      this.rootView.setOnClickListener((OnClickListener)null);
      this.purchaseButton.setOnClickListener((OnClickListener)null);
      this.refuseView.setOnClickListener((OnClickListener)null);
      this.restoreView.setOnClickListener((OnClickListener)null);
   }

   /**
    * Chooses the text by distance from the last page: the last page gets item 3, the one before it
    * item 2, and page 0 otherwise gets item1u or item1 depending on encode support. With 3 pages,
    * page 1 gives item 2; with 2 pages, page 0 gives item 2 and page 1 item 3.
    */
   final void updateFeatureText() {
      int textId = 0;
      if (this.pageViews.size() == this.currentPage + 1) {
         textId = R.string.IAP_Upgrade_desc_item3;
      } else if (this.pageViews.size() == this.currentPage + 2) {
         textId = R.string.IAP_Upgrade_desc_item2;
      } else if (this.currentPage == 0) {
         if (DeviceCapabilityDetector.supports2160To2160Encode()) {
            textId = R.string.IAP_Upgrade_desc_item1u;
         } else if (DeviceCapabilityDetector.supports1080To1080Encode()) {
            textId = R.string.IAP_Upgrade_desc_item1;
         }
      }

      // An id of zero means no case matched, so the current text stays.
      if (textId > 0) {
         this.featureTextView.setText(textId);
      }

   }

   /**
    * Adds one inflated indicator per page, then selects the one at currentPage and records that
    * position in the layout's tag.
    */
   private void setupIndicators() {
      this.indicatorLayout = (LinearLayout)this.rootView.findViewById(R.id.iapIndicatorView);
      if (this.indicatorLayout != null) {
         LayoutInflater layoutInflater = (LayoutInflater)this.getActivity().getSystemService("layout_inflater");

         for(int index = 0; index < this.pageViews.size(); ++index) {
            ImageView indicator = (ImageView)layoutInflater.inflate(R.layout.view_item_iap_indicator, this.indicatorLayout, false);
            indicator.setOnClickListener(this.indicatorClickListener);
            this.indicatorLayout.addView(indicator);
         }

         this.indicatorLayout.setTag(this.currentPage);
         View selectedIndicator = this.indicatorLayout.getChildAt(this.currentPage);
         if (selectedIndicator != null) {
            selectedIndicator.setSelected(true);
         }
      }

   }

   @Override
   public final void onConfigurationChanged(Configuration newConfig) {
      super.onConfigurationChanged(newConfig);
      LayoutInflater layoutInflater = (LayoutInflater)this.getActivity().getSystemService("layout_inflater");
      ViewGroup container;
      if ((container = (ViewGroup)this.getView()) != null) {
         container.removeAllViews();
         this.inflateLayout(layoutInflater, container);
         container.addView(this.rootView);
      }

   }

   /**
    * Has no methods; onAttach keeps the activity only when it implements this.
    */
   interface ActivityHost {
   }

   /**
    * Gets the dialog's outcomes: a completed purchase or restore, an error code from either, or a
    * refusal or cancel.
    */
   public interface PurchaseListener {
      void onPurchased();

      void onPurchaseFailed(int errorCode);

      void onDismissed();
   }

   /**
    * Serves the prebuilt pageViews directly, so each view is its own page key.
    */
   private static final class ImagePagerAdapter extends PagerAdapter {
      private List<View> views;

      ImagePagerAdapter(List<View> views) {
         this.views = views;
      }

      @Override
      public final void destroyItem(ViewGroup container, int position, Object object) {
         // Takes the page off the pager; the list keeps it so it can be added again.
         container.removeView((View)object);
      }

      @Override
      public final Object instantiateItem(ViewGroup container, int position) {
         View view;
         container.addView(view = (View)this.views.get(position));
         return view;
      }

      @Override
      public final int getCount() {
         return this.views.size();
      }

      @Override
      public final boolean isViewFromObject(View view, Object object) {
         // An identity check is enough because instantiateItem returns the view itself.
         return view == object;
      }
   }
}
