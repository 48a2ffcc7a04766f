/*
 * Upload entry holding the note guid; its date is the construction time.
 */
package com.pelvetor.recorder.model.upload;

public class SyncDataEvernote extends SyncData {
    public String NoteGuid;

    public SyncDataEvernote(String guid) {
        NoteGuid = guid;
    }
}
