package com.pelvetor.recorder.transcribe.subscription.iap;

/**
 * Store details of a product.
 */
public class SkuDetails {
    private final String mPrice;

    public SkuDetails(String price) {
        mPrice = price;
    }

    /**
     * Formatted with its currency, e.g. "$1.99".
     */
    public String getPrice() {
        return mPrice;
    }
}
