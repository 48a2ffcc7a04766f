package com.pelvetor.recorder.transcribe.subscription.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * Purchases and product details by sku, as a billing query returned them.
 */
public class Inventory {
    private final Map<String, SkuDetails> mSkuDetails = new HashMap<>();

    /**
     * Null when the sku is not owned; the billing stand-in owns none.
     */
    public Purchase getPurchase(String sku) {
        return null;
    }

    public boolean hasPurchase(String sku) {
        return getPurchase(sku) != null;
    }

    /**
     * Null when the sku is unknown.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuDetails.get(sku);
    }

    void addSkuDetails(String sku, SkuDetails details) {
        mSkuDetails.put(sku, details);
    }
}
