/*
 * Carries what a job-allocation call sends: the subscription token pair, a label for the record
 * source, the record's duration and size, its language and the job type. It is plain data with
 * setters and no checks, so unset longs stay 0 and unset references stay null.
 */
package com.pelvetor.recorder.transcribe.model;

/**
 * Transcribe request model for job allocation API
 */
public class AllocateJobRequest{
    private SubscriptionTokenModel subscriptionToken;
    private String recordSource; //short label of record input source
    private long recordDuration;
    private long recordSize;
    private String language;
    /**
     * Defaults to Recognition, so a request built without setType asks for a recognition job.
     */
    private JobTypeModel type = JobTypeModel.Recognition;

    public void setType(JobTypeModel type) {
        this.type = type;
    }

    public SubscriptionTokenModel getSubscriptionToken() {
        return subscriptionToken;
    }

    public void setSubscriptionToken(SubscriptionTokenModel subscriptionToken) {
        this.subscriptionToken = subscriptionToken;
    }

    public String getRecordSource() {
        return recordSource;
    }

    public void setRecordSource(String recordSource) {
        this.recordSource = recordSource;
    }

    public long getRecordDuration() {
        return recordDuration;
    }

    public void setRecordDuration(long recordDuration) {
        this.recordDuration = recordDuration;
    }

    public long getRecordSize() {
        return recordSize;
    }

    public void setRecordSize(long recordSize) {
        this.recordSize = recordSize;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
