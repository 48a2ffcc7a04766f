package com.pelvetor.recorder.model.upload;

import java.util.Date;

/**
 * Where a record was uploaded to, one entry per destination; stored with the record.
 */
public class SyncMeta {
    SyncDataGmail Gmail;
    SyncDataEvernote Evernote;
    SyncDataDropbox Dropbox;
    SyncDataGDrive GDrive;

    public SyncDataGmail getGmail() {
        return Gmail;
    }

    public SyncDataEvernote getEvernote() {
        return Evernote;
    }

    public SyncDataDropbox getDropbox() {
        return Dropbox;
    }

    public SyncDataGDrive getGDrive() {
        return GDrive;
    }

    public void set(SyncDataGmail data) {
        Gmail = data;
    }

    public void set(SyncDataEvernote data) {
        Evernote = data;
    }

    public void set(SyncDataDropbox data) {
        Dropbox = data;
    }

    public void set(SyncDataGDrive data) {
        GDrive = data;
    }

    /**
     * key is "gmail", "evernote", "dropbox" or "gdrive". True when there is no entry for it, or
     * the record was modified after the entry; an unknown key gives true.
     */
    public boolean needUpload(Date modified, String key) {
        SyncData data;
        switch (key) {
            case "gmail":
                data = Gmail;
                break;
            case "evernote":
                data = Evernote;
                break;
            case "dropbox":
                data = Dropbox;
                break;
            case "gdrive":
                data = GDrive;
                break;
            default:
                data = null;
                break;
        }
        return data == null || data.needUpload(modified);
    }
}
