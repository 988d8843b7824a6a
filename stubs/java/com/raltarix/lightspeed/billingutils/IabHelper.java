// Stand-in for the store's in-app billing helper: no store is reached. Setup succeeds, a query
// finds no owned SKU and no listing, a purchase flow ends as cancelled by the user and a consume
// succeeds. Only a test's own call to markOwnedForTest makes a SKU owned.
package com.raltarix.lightspeed.billingutils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final Set<String> ownedSkus = new HashSet<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean debugLogging;
    private boolean asyncInProgress;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /**
     * Both arguments are ignored here, whereas the billing helper this imitates keeps the key to
     * verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    public static synchronized void markOwnedForTest(String sku) {
        ownedSkus.add(sku);
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        // The listener runs before startSetup returns, on the caller's thread, whereas the real
        // helper reports only once the billing service has connected.
        listener.onIabSetupFinished(new IabResult(IabResult.OK, "Setup successful"));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        flagStartAsync("queryInventory");
        final Inventory inventory = new Inventory();
        synchronized (IabHelper.class) {
            for (String sku : ownedSkus)
                inventory.purchases.put(sku, new Purchase(sku));
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onQueryInventoryFinished(new IabResult(IabResult.OK, "Inventory refresh successful"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) {
        flagStartAsync("launchPurchaseFlow");
        debug("No store here: purchase of " + sku + " ends as cancelled");
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(IabResult.USER_CANCELED, "User canceled"), null);
            }
        });
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /**
     * Unlike queryInventoryAsync, a consume here takes no async flag, so it can overlap another
     * call; the real helper refuses such an overlap with an IllegalStateException.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        synchronized (IabHelper.class) {
            ownedSkus.remove(purchase.getSku());
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeFinished(purchase, new IabResult(IabResult.OK, "Consumed"));
            }
        });
    }

    public void flagEndAsync() {
        asyncInProgress = false;
    }

    private void flagStartAsync(String operation) {
        if (asyncInProgress)
            throw new IllegalStateException("Can't start async operation (" + operation + ") because another is in progress");
        asyncInProgress = true;
    }

    private void debug(String message) {
        if (debugLogging)
            Log.d(TAG, message);
    }
}
