/*
 * Lists the error kinds carried in JobErrorModel.type.
 */
package com.pelvetor.recorder.transcribe.model;

/**
 * Job error codes
 */
public enum JobErrorTypeModel {
    UnsupportedFormat,
    InvalidRecordLength,
    TryLater,
    CommonError
}
