/*
 * Sends a cancel of the purchase dialog, such as a back press, to analytics, and tells the
 * dialog's listener when one is set.
 */
package com.pribelio.videoslideshow.musicvideomaker.widget;

import android.content.DialogInterface;

import com.pribelio.videoslideshow.musicvideomaker.util.Analytics;

final class CancelListener implements DialogInterface.OnCancelListener {
   final InAppPurchaseDialog dialog;

   CancelListener(InAppPurchaseDialog dialog) {
      this.dialog = dialog;
   }

   @Override
   public final void onCancel(DialogInterface dialogInterface) {
      Analytics.trackIapDialogAction(5);
      if (this.dialog.listener != null) {
         this.dialog.listener.onDismissed();
      }

   }
}
