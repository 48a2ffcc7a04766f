package com.pelvetor.recorder.transcribe.model;

/**
 * Transcribe request model for the job submit API. Only the uid is copied from the allocation, so
 * the JSON stays flat; a null voiceprint is left out.
 */
public class SubmitJobRequest {
    private final String uid;
    private final String voiceprint;

    public SubmitJobRequest(AllocateJobResponse allocateJobResponse, String voiceprint) {
        this.uid = allocateJobResponse.getUid();
        this.voiceprint = voiceprint;
    }
}
