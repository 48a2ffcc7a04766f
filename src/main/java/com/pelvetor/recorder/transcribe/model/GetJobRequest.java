package com.pelvetor.recorder.transcribe.model;

/**
 * Transcribe request model for the job status API
 */
public class GetJobRequest {
    private final String uid;

    public GetJobRequest(String uid) {
        this.uid = uid;
    }
}
