/*
 * Passes restore results on: success finishes the restore as a purchase and closes the dialog,
 * while any error only tells the listener and leaves the dialog open.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;

final class PurchaseCallbackAdapter implements BillingManager.PurchaseCallback {
   final RestoreClickListener restoreListener;

   PurchaseCallbackAdapter(RestoreClickListener restoreListener) {
      this.restoreListener = restoreListener;
   }

   @Override
   public final void onComplete() {
      this.restoreListener.finishRestore();
   }

   @Override
   public final void onError(int errorCode) {
      if (this.restoreListener.dialog.listener != null) {
         this.restoreListener.dialog.listener.onPurchaseFailed(errorCode);
      }

   }
}
