package com.pelvetor.recorder.transcribe.subscription;

import java.util.Arrays;
import java.util.List;

/**
 * Subscription configuration
 */
public class Config{
    /**
     * These are the only SKUs queried, and getComplimentary and getLabelStringID must know each
     * one.
     */
    public final static List<String> SKUS = Arrays.asList("monthly", "yearly");

    /**
     * Returns the other plan, e.g. "monthly" gives "yearly". Any other sku gives null.
     */
    public static final String getComplimentary(String sku){
        if("monthly".equals(sku)) return "yearly";
        if("yearly".equals(sku)) return "monthly";
        return null;
    }

    // returns the string resource id of the label for the given sku, or 0 if unknown
    public static final int getLabelStringID(String sku){
        int id = 0;
        if("monthly".equals(sku)){
            id = 2131230838;
        }else if("yearly".equals(sku)){
            id = 2131230842;
        }
        return id;
    }
}
