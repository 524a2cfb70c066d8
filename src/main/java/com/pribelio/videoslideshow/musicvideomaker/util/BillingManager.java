package com.pribelio.videoslideshow.musicvideomaker.util;

import android.app.Activity;
import android.content.Context;

import com.android.vending.billing.InAppBilling;
import com.pribelio.videoslideshow.musicvideomaker.App;

import java.util.ArrayList;
import java.util.List;

/**
 * The in-app upgrade. The upgrade flag is kept in the app's settings once a purchase or a restore
 * finds the upgrade owned; it is unset until then.
 * <p>
 * The store is reached through the helper, which is set up first; requests made while it sets up
 * wait for the setup to end. Error codes are the store's result codes, and ERROR_NOT_OWNED.
 */
public class BillingManager {
    private static final String KEY_UPGRADE_FLAG = "KEY_UPGRADE_FLAG";
    private static final String UPGRADE_SKU = "upgrade";
    /** The request code of the store's purchase page, whose result PurchaseDialogPage hands on. */
    public static final int REQUEST_CODE_PURCHASE = 10001;
    /** The store cannot be used: its setup failed. */
    public static final int ERROR_BILLING_UNAVAILABLE = 3;
    /** A restore found no purchase of the upgrade. */
    public static final int ERROR_NOT_OWNED = 8;
    /** setupState: set up, setting up, the setup failed (a restore sets it up again). */
    static final int STATE_READY = 0;
    static final int STATE_SETTING_UP = 3;
    static final int STATE_FAILED = 4;

    private static BillingManager instance;

    public final Context context;
    public InAppBilling helper;
    /** True once the setup failed. */
    public boolean disposed = false;
    public int setupState;
    private final List<Runnable> waiting = new ArrayList<>();

    private BillingManager(Context context) {
        this.context = context;
        helper = createHelper(context);
        setupState = STATE_SETTING_UP;
        enqueue(new RequestTask((byte) 0));
    }

    public static synchronized BillingManager getInstance() {
        if (instance == null) {
            instance = new BillingManager(App.getContext());
        }
        return instance;
    }

    public static boolean isUpgradeFlagSet() {
        return PrefsHelper.loadBoolean(KEY_UPGRADE_FLAG, App.getContext());
    }

    /**
     * Only a purchase or a restore that the store confirms sets the flag.
     */
    static void setUpgradeFlag() {
        PrefsHelper.saveBoolean(KEY_UPGRADE_FLAG, true, App.getContext());
    }

    public static String getUpgradeSku() {
        return UPGRADE_SKU;
    }

    public static InAppBilling createHelper(Context context) {
        return new InAppBilling(context);
    }

    /**
     * Google Play services, which the store needs, are there for a page that is attached (the
     * billing stand-in stands for them).
     */
    public static boolean checkPlayServices(Activity activity) {
        return activity != null;
    }

    /**
     * Starts the setup of the helper.
     */
    public void enqueue(RequestTask task) {
        task.run();
    }

    /**
     * Lists the purchases and the prices of skus (null: no prices) to the listener.
     */
    public void queryInventory(final List<String> skus, final InAppBilling.InventoryListener listener) {
        whenSetUp(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    listener.onInventoryFinished(ERROR_BILLING_UNAVAILABLE, null);
                } else {
                    helper.queryInventory(skus, listener);
                }
            }
        });
    }

    /**
     * Buys sku; the upgrade flag is set once the store confirms the purchase.
     */
    public void purchase(final Activity activity, final PurchaseCallback callback, final String sku) {
        whenSetUp(new Runnable() {
            @Override
            public void run() {
                if (disposed) {
                    callback.onError(ERROR_BILLING_UNAVAILABLE);
                    return;
                }
                helper.launchPurchaseFlow(activity, sku, REQUEST_CODE_PURCHASE, new InAppBilling.PurchaseListener() {
                    @Override
                    public void onPurchaseFinished(int result, String purchased) {
                        if (result == InAppBilling.RESULT_OK && sku.equals(purchased)) {
                            setUpgradeFlag();
                            callback.onComplete();
                        } else {
                            callback.onError(result);
                        }
                    }
                });
            }
        });
    }

    private void whenSetUp(Runnable request) {
        if (setupState == STATE_SETTING_UP) {
            waiting.add(request);
        } else {
            request.run();
        }
    }

    /**
     * The setup of the helper; the requests that waited for it run when it ends.
     */
    public final class RequestTask implements Runnable {
        /** The byte only tells this constructor apart (the callers pass 0). */
        public RequestTask(byte unused) {
        }

        @Override
        public void run() {
            helper.startSetup(new InAppBilling.SetupListener() {
                @Override
                public void onSetupFinished(int result) {
                    disposed = result != InAppBilling.RESULT_OK;
                    setupState = disposed ? STATE_FAILED : STATE_READY;
                    List<Runnable> requests = new ArrayList<>(waiting);
                    waiting.clear();
                    for (Runnable request : requests) {
                        request.run();
                    }
                }
            });
        }
    }

    public interface PurchaseCallback {
        void onComplete();

        void onError(int errorCode);
    }

    public interface ProductCallback {
        void onSuccess(String price);

        void onFailure();
    }
}
