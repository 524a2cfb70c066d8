/*
 * Restores an earlier upgrade on tap. When the upgrade flag is already set it reports success at
 * once; otherwise it queries owned purchases and gives the result to PurchaseCallbackAdapter,
 * which calls finishRestore on success.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.view.View;

import com.pribelio.videoslideshow.musicvideomaker.App;
import com.pribelio.videoslideshow.musicvideomaker.R;
import com.pribelio.videoslideshow.musicvideomaker.util.Analytics;
import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.pribelio.videoslideshow.musicvideomaker.util.RestoreInventoryCallback;

final class RestoreClickListener implements View.OnClickListener {
   final InAppPurchaseDialog dialog;

   RestoreClickListener(InAppPurchaseDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void onClick(View view) {
      if (BillingManager.checkPlayServices(this.dialog.getActivity())) {
         Analytics.trackIapDialogAction(4);
         if (!BillingManager.isUpgradeFlagSet()) {
            BillingManager billingManager = this.dialog.billing;
            BillingManager.getInstance();
            String sku = BillingManager.getUpgradeSku();
            BillingManager.PurchaseCallback callback = new PurchaseCallbackAdapter(this);
            // Restart the billing setup before querying the inventory
            if (4 == billingManager.setupState) {
               // At setup state 4 it clears disposed, moves to state 3, makes a new helper from
               // the stored context and enqueues a request task, all before the query below is
               // sent.
               billingManager.disposed = false;
               billingManager.setupState = 3;
               billingManager.helper = BillingManager.createHelper(billingManager.context);
               billingManager.enqueue(billingManager.new RequestTask((byte)0));
            }

            // The sku list passed is null; RestoreInventoryCallback gets the upgrade sku to look
            // for.
            billingManager.queryInventory(null, new RestoreInventoryCallback(billingManager, callback, sku));
         } else {
            App.showToast(App.getResString(R.string.IAP_billing_restore_purchased));
            this.finishRestore();
         }

      }
   }

   /**
    * Shared success path: tells the listener, then dismisses now, or sets pendingDismiss when the
    * dialog isn't resumed.
    */
   final void finishRestore() {
      if (this.dialog.listener != null) {
         this.dialog.listener.onPurchased();
      }

      if (this.dialog.resumed) {
         this.dialog.dismiss();
      } else {
         this.dialog.pendingDismiss = true;
      }

   }
}
