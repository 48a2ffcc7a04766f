package com.pelvetor.recorder.transcribe.model;

import java.util.Date;

/**
 * Transcribe subscription info model for allocate API
 */
public class SubscriptionInfoModel {
    /**
     * There are no accessors, so this class gives no way to read these fields.
     */
    private boolean valid;
    private String  subscriptionId;
    private Date validFrom;
    private Date validTill;
}
