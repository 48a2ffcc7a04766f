package com.pelvetor.recorder.transcribe.model;

import java.util.Date;

/**
 * Trascribe response model for job allocation API
 */
public class AllocateJobResponse {
    /**
     * There are no setters, so each getter returns null when the response did not carry that
     * field.
     */
    private SubscriptionInfoModel  subscription;
    //address of the daemon serving the allocated job
    private String daemonUrl;
    private String uid;
    private Date createdDate;
    private Date expirationDate;

    public SubscriptionInfoModel getSubscriptionInfo(){
        return subscription;
    }
    public String getDaemonUrl(){
        return daemonUrl;
    }
    public String getUid(){
        return uid;
    }
    public Date getCreatedDate(){
        return createdDate;
    }
    public Date getExpirationDate(){
        return expirationDate;
    }
}
