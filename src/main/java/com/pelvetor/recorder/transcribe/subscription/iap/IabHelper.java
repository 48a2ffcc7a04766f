package com.pelvetor.recorder.transcribe.subscription.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Stands in for the Play in-app billing helper, with no billing service behind it: it answers
 * "unpaid". Setup succeeds, the inventory holds the prices but no purchases and every purchase
 * fails. Each call reports to its listener exactly once, synchronously on the calling thread.
 */
public class IabHelper {
    /**
     * Billing response codes.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The store's price list of the subscriptions, by sku.
     */
    private static final String[][] PRICES = {{"monthly", "$1.99"}, {"yearly", "$19.99"}};

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
        Inventory inventory = new Inventory();
        for (String[] price : PRICES)
            if (querySkuDetails && moreSkus != null && moreSkus.contains(price[0]))
                inventory.addSkuDetails(price[0], new SkuDetails(price[1]));
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, "subs", null, requestCode, listener, extraData);
    }

    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable, cannot buy " + sku), null);
    }

    /**
     * No purchase activity is ever started, so no result belongs here.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
