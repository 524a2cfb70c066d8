package com.android.vending.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Google Play's in-app billing: the Play Store's billing service, which sells the
 * app's in-app products and lists what the user has bought, as BillingManager's helper reaches it.
 * No store is here: the service answers, but it lists no product and no purchase, and a purchase
 * fails as an item that the store does not sell, so the user stays unpaid. Each answer comes on
 * the main thread after the call, as the service's do.
 */
public final class InAppBilling {
    public static final int RESULT_OK = 0;
    /** The store does not sell the item. */
    public static final int RESULT_ITEM_UNAVAILABLE = 4;

    public interface SetupListener {
        void onSetupFinished(int result);
    }

    public interface InventoryListener {
        void onInventoryFinished(int result, Inventory inventory);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(int result, String sku);
    }

    /**
     * The prices of the products asked for and the products the user owns, as the store lists them.
     */
    public static final class Inventory {
        final Map<String, String> prices = new HashMap<String, String>();
        final Set<String> purchases = new HashSet<String>();

        /** The price as the store shows it, or null when the store does not sell the product. */
        public String getPrice(String sku) {
            return prices.get(sku);
        }

        public boolean hasPurchase(String sku) {
            return purchases.contains(sku);
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public InAppBilling(Context context) {
    }

    public void startSetup(final SetupListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(RESULT_OK);
            }
        });
    }

    /**
     * Lists the user's purchases and the prices of skus (null: no prices).
     */
    public void queryInventory(List<String> skus, final InventoryListener listener) {
        // the store has no product to price and the user has bought none
        final Inventory inventory = new Inventory();
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onInventoryFinished(RESULT_OK, inventory);
            }
        });
    }

    /**
     * Buys sku; the store's purchase page would answer through handleActivityResult with
     * requestCode. The store sells nothing here, so no page opens and the purchase fails.
     */
    public void launchPurchaseFlow(Activity activity, final String sku, int requestCode, final PurchaseListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseFinished(RESULT_ITEM_UNAVAILABLE, sku);
            }
        });
    }

    /**
     * Takes the result of the store's purchase page; true when it was this helper's. No page is
     * ever opened here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
