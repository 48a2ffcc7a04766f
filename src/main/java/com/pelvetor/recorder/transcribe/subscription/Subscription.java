/*
 * Holds the token, SKU and auto-renew flag of the current subscription, and saves and loads them
 * in the private "iap" SharedPreferences file. IAP stores a purchase here and clears the file when
 * no subscription is owned.
 */
package com.pelvetor.recorder.transcribe.subscription;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.pelvetor.recorder.transcribe.subscription.iap.Purchase;

/**
 * Information about current subscription
 */
public class Subscription{
    public final String token;
    public final String sku;
    public final boolean autoRenew;

    public Subscription(Purchase purchase){
        // Needs a non-null purchase, since its getters are called directly.
        token = purchase.getToken();
        sku = purchase.getSku();
        autoRenew = purchase.isAutoRenewing();
    }

    public Subscription(String token, String sku, boolean autoRenew){
        this.token = token;
        this.sku = sku;
        this.autoRenew = autoRenew;
    }

    public static Subscription getStored(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences("iap", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        String sku = prefs.getString("sku", null);
        boolean autoRenew = prefs.getBoolean("autoRenew", false);
        // Both token and sku must be stored; if either is missing the result is null, and
        // autoRenew falls back to false.
        if(token != null && sku != null)
            return new Subscription(token, sku, autoRenew);
        return null;
    }

    @SuppressLint("CommitPrefEdits")
    public static void resetStored(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences("iap", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // clear removes every key in the "iap" file, and commit writes it synchronously.
        editor.clear().commit();
    }

    @SuppressLint("CommitPrefEdits")
    public void store(Context ctx){
        SharedPreferences prefs = ctx.getSharedPreferences("iap", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("token", token);
        editor.putString("sku", sku);
        editor.putBoolean("autoRenew", autoRenew);

        // commit writes synchronously, so the values are on disk before the method returns.
        editor.commit();
    }
}
