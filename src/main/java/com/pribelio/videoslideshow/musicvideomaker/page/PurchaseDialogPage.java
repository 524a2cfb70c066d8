/*
 * Base activity that owns the in-app purchase dialog. showPurchaseDialog replaces any dialog shown
 * under the same tag and keeps a reference to the new one, and onActivityResult hands billing
 * results back to that dialog's billing manager.
 */
package com.pribelio.videoslideshow.musicvideomaker.page;

import android.app.DialogFragment;
import android.content.Intent;

import com.pribelio.videoslideshow.musicvideomaker.util.BillingManager;
import com.pribelio.videoslideshow.musicvideomaker.widget.InAppPurchaseDialog;

public abstract class PurchaseDialogPage extends BaseActivity {
    private InAppPurchaseDialog purchaseDialog;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results with request code 10001 are forwarded, and only to the most recently shown
        // dialog. A disposed billing manager gets nothing.
        if (requestCode == 10001 && this.purchaseDialog != null) {
            BillingManager billingManager = this.purchaseDialog.billing;
            if (!billingManager.disposed) {
                billingManager.helper.handleActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void showPurchaseDialog(int checkedItem, InAppPurchaseDialog.PurchaseListener listener) {
        DialogFragment oldFrag = (DialogFragment) getFragmentManager().findFragmentByTag("InAppPurchaseDialog");
        if (oldFrag != null) {
            // Dismissing first keeps repeated calls from leaving an earlier dialog open. The
            // state-loss variant does not throw after the activity state has been saved.
            oldFrag.dismissAllowingStateLoss();
        }
        this.purchaseDialog = new InAppPurchaseDialog();
        this.purchaseDialog.listener = listener;
        this.purchaseDialog.currentPage = checkedItem;
        this.purchaseDialog.show(getFragmentManager(), "InAppPurchaseDialog");
    }
}
