/*
 * Holds the error details a job reports. toString joins all three fields into the text that
 * JobResponse.getError returns.
 */
package com.pelvetor.recorder.transcribe.model;

/**
 * Job error model
 */
public class JobErrorModel {
    public String debugMessage;
    public JobErrorTypeModel type;
    public String debugTrace;

    @Override
    public String toString() {
        return "JobErrorModel{" +
                "debugMessage='" + debugMessage + '\'' +
                ", type=" + type +
                ", debugTrace='" + debugTrace + '\'' +
                '}';
    }
}
