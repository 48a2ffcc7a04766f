package com.pelvetor.recorder.model.upload;

/**
 * Drive file ids of the uploaded audio and transcript.
 */
public class SyncDataGDrive extends SyncData {
    public String File;
    public String TranscriptFile;
}
