package com.pribelio.videoslideshow.musicvideomaker.util;

import com.android.vending.billing.InAppBilling;

/**
 * Restores the upgrade: when the store lists it among the user's purchases, the upgrade flag is
 * set and the restore completes; else it fails.
 */
public final class RestoreInventoryCallback implements InAppBilling.InventoryListener {
    private final BillingManager billing;
    private final BillingManager.PurchaseCallback callback;
    private final String sku;

    public RestoreInventoryCallback(BillingManager billing, BillingManager.PurchaseCallback callback, String sku) {
        this.billing = billing;
        this.callback = callback;
        this.sku = sku;
    }

    @Override
    public void onInventoryFinished(int result, InAppBilling.Inventory inventory) {
        // An answer that comes after the store was given up on finds nothing.
        if (result != InAppBilling.RESULT_OK) {
            callback.onError(result);
        } else if (!billing.disposed && inventory.hasPurchase(sku)) {
            BillingManager.setUpgradeFlag();
            callback.onComplete();
        } else {
            callback.onError(BillingManager.ERROR_NOT_OWNED);
        }
    }
}
