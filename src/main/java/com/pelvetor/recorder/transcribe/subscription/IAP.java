/*
 * Wraps the billing helper in a small state machine that sets up billing, finds the owned
 * subscription and runs purchase or upgrade flows. acquireProductsInformation starts setup from
 * NotInited. The setup listener then sets Ready and calls it again, which starts an inventory
 * query for Config.SKUS. The query and purchase listeners put the state back to Ready, save the
 * chosen purchase through Subscription, and post IAPInventoryUpdated on the EventBus. Calls made
 * in any state other than the one they expect do nothing, and the hosting activity must forward
 * activity results to handleActivityResult.
 */
package com.pelvetor.recorder.transcribe.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelvetor.recorder.events.IAPInventoryUpdated;
import com.pelvetor.recorder.transcribe.subscription.iap.IabHelper;
import com.pelvetor.recorder.transcribe.subscription.iap.IabResult;
import com.pelvetor.recorder.transcribe.subscription.iap.Inventory;
import com.pelvetor.recorder.transcribe.subscription.iap.Purchase;
import com.pelvetor.recorder.utility.Logger;

import java.util.Collections;

import org.greenrobot.eventbus.EventBus;

/**
 * In-App-Purchases engine
 */
public class IAP{
    // The helper object
    private final IabHelper mHelper;

    /**
     * Decides which calls take effect: only Ready lets a query or purchase start, and no path
     * leads out of Failed.
     */
    private eState mState = eState.NotInited;
    enum eState{
        NotInited,
        Initializing,
        Ready,
        Query,
        Purchase,
        Failed
    }

    private final Context mCtx;

    public IAP(Context ctx){
        mCtx = ctx;
        mHelper = new IabHelper(ctx, "YOUR_GOOGLE_PLAY_LICENSE_KEY");
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    private IabHelper.QueryInventoryFinishedListener mGotInventoryListener
            = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Ready is set before the result is checked, so a failed query does not leave later
            // calls blocked in Query; on failure, the earlier inventory is kept.
            mState = eState.Ready;
            if(result.isFailure()) {
                complain("Failed to query inventory: " + result);
            }else{
                // Must be assigned before parseInventory, which reads mInventory.
                mInventory = inventory;
                parseInventory();
            }
        }
    };

    // Callback for when a purchase is finished
    private IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase){
            // Set back to Ready whatever the outcome, so another purchase or query can start.
            mState = eState.Ready;
            if (result.isFailure()) {
                complain("Error purchasing: " + result);
            }else {
                // The purchase is stored before the event is posted, so handlers that read
                // Subscription.getStored see the new data; a failed purchase posts no event.
                updateSubscription(purchase);
                EventBus.getDefault().post(new IAPInventoryUpdated());
            }
        }
    };

    // (arbitrary) request code for the purchase flow
    private static final int RC_REQUEST = 10001;

    /**
     * Null until the first successful query.
     */
    private Inventory mInventory;

    public Inventory getInventory(){
        return mInventory;
    }

    /**
     * Queries the inventory, or starts billing setup first if not yet initialized
     */
    public synchronized void acquireProductsInformation(){
        try {
            // A second call while a query is running falls through to the Query branch and does
            // nothing.
            if (mState.equals(eState.Ready)) {
                mState = eState.Query;
                mHelper.queryInventoryAsync(true, Config.SKUS, mGotInventoryListener);
            }else if (mState.equals(eState.NotInited)) {
                mState = eState.Initializing;
                // Setup runs asynchronously; its listener calls this method again once Ready, so
                // one call covers both setup and the query.
                mHelper.startSetup(mSetupFinishedListener);
            }else if (mState.equals(eState.Query)) {
                //already querying, do nothing
            }
        }catch(Exception ex){
            // Helper exceptions are only logged, so the caller gets no failure signal.
            Logger.log("IAP.acquireProductsInformation", ex);
        }
    }

    private void parseInventory(){
        Purchase monthly = mInventory.getPurchase("monthly");
        Purchase yearly = mInventory.getPurchase("yearly");

        // Yearly wins when both are owned; with neither owned, the stored subscription is wiped.
        if(yearly != null){
            updateSubscription(yearly);
        }else if(monthly != null){
            updateSubscription(monthly);
        }else{
            handleNoSubscriptions();
        }

        // Posted in every branch, including when nothing is owned.
        EventBus.getDefault().post(new IAPInventoryUpdated());
    }

    private synchronized void updateSubscription(Purchase purchase){
        // Overwrites whatever subscription was stored before.
        new Subscription(purchase).store(mCtx);
    }

    private synchronized void handleNoSubscriptions(){
        Subscription.resetStored(mCtx);
    }

    // Listener that's called when billing setup finishes
    private IabHelper.OnIabSetupFinishedListener mSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            // Failed is final, so after a failed setup every later query or purchase call does
            // nothing.
            if (!result.isSuccess()) {
                mState = eState.Failed;
                complain("Problem setting up in-app billing: " + result);
                return;
            }else {
                mState = eState.Ready;
                // This call now sees Ready and starts the inventory query.
                acquireProductsInformation();
            }
        }
    };

    protected void complain(String message){
        Logger.log("AIP", message);
    }

    public synchronized void purchase(Activity act, String sku){
        if (mState.equals(eState.Ready)) {
            mState = eState.Purchase;
            // Ignored unless the state is Ready; the listener restores Ready when the flow ends.
            mHelper.launchPurchaseFlow(act, sku, RC_REQUEST, mPurchaseFinishedListener, "");
        }
    }

    public synchronized void upgrade(Activity act, String sku, String oldsku){
        if (mState.equals(eState.Ready)) {
            mState = eState.Purchase;
            // Launches a subscription purchase that replaces oldsku, for example switching from
            // monthly to yearly.
            mHelper.launchPurchaseFlow(act, sku, "subs", Collections.singletonList(oldsku), RC_REQUEST, mPurchaseFinishedListener, null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns true when the helper handled the result; without this forwarding, the purchase
        // flow cannot report back to the listener.
        return mHelper.handleActivityResult(requestCode, resultCode, data);
    }
}
