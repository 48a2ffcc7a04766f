/*
 * Holds a job status check result: state, timestamps, completion estimates, transcript or
 * diarization output, and any error. Fields have no setters here, and only some are exposed
 * through getters. Some getters reshape data: the completion estimate picks one of two dates, and
 * the error becomes a string.
 */
package com.pelvetor.recorder.transcribe.model;

import java.util.Date;
import java.util.List;

/**
 * Job status check response model
 */
public class JobResponse {
    private List<String> transcript;
    private String uid;
    private JobStatusModel status;
    private JobErrorModel error;
    private Date createdDate;
    private Date startedDate;
    private Date finishedDate;
    private Date expirationDate;
    private Date estimatedCompletionDate;
    private Date estimatedCompletionDateMin;
    private Date estimatedCompletionDateMax;

    private List<String> diarization;
    private Integer matchedSpeakerIdx;
    private String voiceprint;

    public JobResponse() {
    }

    public String getUid() {
        return uid;
    }

    public JobStatusModel getStatus() {
        return status;
    }

    public Date getCreatedDate(){
        return createdDate;
    }

    public Date getStartedDate(){
        return startedDate;
    }

    public Date getFinishedDate(){
        return finishedDate;
    }

    public Date getExpirationDate(){
        return expirationDate;
    }

    public Date getEstimatedCompletionDate(){
        // Prefers the upper estimate and falls back to the single one. For example, with max unset
        // and estimate set, the estimate is returned; with both unset, the result is null.
        return estimatedCompletionDateMax != null ? estimatedCompletionDateMax : estimatedCompletionDate;
    }

    public List<String> getTranscript() {
        return transcript;
    }

    public String getError(){
        // Returns an empty string rather than null when there is no error, so callers can test
        // isEmpty.
        return error == null ? "": error.toString();
    }

    @Override
    public String toString() {
        // Prints only whether a transcript exists, not its text. It shows the raw
        // estimatedCompletionDate, not the value chosen by the getter.
        return "JobResponse{" +
                "createdDate=" + createdDate +
                ", uid='" + uid + '\'' +
                ", status=" + status +
                ", startedDate=" + startedDate +
                ", finishedDate=" + finishedDate +
                ", expirationDate=" + expirationDate +
                ", estimatedCompletionDate=" + estimatedCompletionDate +
                ", transcript=" + (transcript == null ? "null":"<present>") +
                ", error=" + error +
                '}';
    }

    public List<String> getDiarization() {
        return diarization;
    }

    public String getVoiceprint() {
        return voiceprint;
    }

    public Integer getMatchedSpeakerIdx() {
        return matchedSpeakerIdx;
    }
}
