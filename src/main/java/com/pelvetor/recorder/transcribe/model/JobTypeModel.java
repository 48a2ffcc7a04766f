/*
 * Names the two job kinds a request can ask for.
 */
package com.pelvetor.recorder.transcribe.model;

/**
 * Job type
 */
public enum JobTypeModel {
    VoicePrint,
    Recognition
}
