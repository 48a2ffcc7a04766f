/*
 * Holds one owned subscription: its sku, purchase token and auto-renew flag, set once in the
 * constructor and read through getters.
 */
package com.pelvetor.recorder.transcribe.subscription.iap;

/**
 * An owned subscription.
 */
public class Purchase {
    private final String mSku;
    private final String mToken;
    private final boolean mAutoRenewing;

    public Purchase(String sku, String token, boolean autoRenewing) {
        mSku = sku;
        mToken = token;
        mAutoRenewing = autoRenewing;
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public boolean isAutoRenewing() {
        return mAutoRenewing;
    }
}
