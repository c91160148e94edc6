// Stand-in for the in-app billing helper IabHelper (the Play billing sample's class, which talks to
// the Play billing service; not on Maven Central). It answers unpaid: setup succeeds, the inventory
// holds no purchase, and a purchase flow ends cancelled. Results reach the listeners on the main
// thread.
package com.talvatix.mnewsapp.inapp.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class IabHelper {
    private static final String TAG = "IabHelper";
    private static final int RESPONSE_OK = 0;
    private static final int RESPONSE_USER_CANCELED = 1;

    private static volatile Purchase sOwnedPurchase;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /**
     * Context and key are ignored; the sample's helper verifies purchase signatures with the key.
     */
    public IabHelper(Context context, String base64PublicKey) {
    }

    /**
     * Test hook: the purchase that queryInventoryAsync reports as owned (null: none). Only a test's
     * own call may set this; nothing in the app or the stand-in sets it.
     */
    public static void setOwnedPurchase(Purchase purchase) {
        sOwnedPurchase = purchase;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        logDebug("startSetup");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESPONSE_OK, "Setup successful."));
            }
        });
    }

    public boolean subscriptionsSupported() {
        return true;
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        logDebug("queryInventoryAsync");
        final Inventory inventory = new Inventory();
        Purchase owned = sOwnedPurchase;
        if (owned != null) {
            inventory.addPurchase(owned);
        }
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryInventoryFinished(
                        new IabResult(RESPONSE_OK, "Inventory refresh successful."), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        logDebug("launchPurchaseFlow " + sku + " (" + itemType + "): ends unpaid");
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(
                        new IabResult(RESPONSE_USER_CANCELED, "User cancelled."), null);
            }
        });
    }

    /**
     * Always false; the sample's helper claims results for its own purchase request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
