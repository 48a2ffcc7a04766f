package com.pelvetor.recorder.model.upload;

/**
 * Paths and revisions of the uploaded audio and transcript.
 */
public class SyncDataDropbox extends SyncData {
    public String File;
    public String Revision;
    public String TranscriptFile;
    public String TranscriptRevision;
}
