/*
 * Pairs a subscription id with its token for an allocation request; both are set only in the
 * constructor.
 */
package com.pelvetor.recorder.transcribe.model;

/**
 * Transcribe subscription/token model
 */
public class SubscriptionTokenModel{
    public SubscriptionTokenModel(String subscription, String token){
        this.subscription = subscription;
        this.token = token;
    }
    private String subscription;
    private String token;
}
