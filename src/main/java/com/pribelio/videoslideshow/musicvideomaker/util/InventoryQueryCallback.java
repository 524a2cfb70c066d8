package com.pribelio.videoslideshow.musicvideomaker.util;

import com.android.vending.billing.InAppBilling;

/**
 * Gives the store's price of one product, or a failure when the store lists none.
 */
public final class InventoryQueryCallback implements InAppBilling.InventoryListener {
    private final BillingManager billing;
    private final BillingManager.ProductCallback callback;
    private final String sku;

    public InventoryQueryCallback(BillingManager billing, BillingManager.ProductCallback callback, String sku) {
        this.billing = billing;
        this.callback = callback;
        this.sku = sku;
    }

    @Override
    public void onInventoryFinished(int result, InAppBilling.Inventory inventory) {
        // An answer that comes after the store was given up on counts as none.
        String price = (result == InAppBilling.RESULT_OK && !billing.disposed) ? inventory.getPrice(sku) : null;
        if (price != null) {
            callback.onSuccess(price);
        } else {
            callback.onFailure();
        }
    }
}
