/*
 * Lists the states a transcription job can report.
 */
package com.pelvetor.recorder.transcribe.model;

/**
 * Transcribe job status
 */
public enum JobStatusModel {
    Allocated,
    Queued,
    Processing,
    Completed,
    Failed,
    Cancelled;

    /**
     * Only Queued and Processing count as running; Allocated and the three end states do not.
     */
    public boolean isRunning(){
        return equals(Queued) || equals(Processing);
    }
}
