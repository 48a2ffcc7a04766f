/*
 * Upload entry holding the sent message id, with a date that is the construction time unless one
 * is passed in.
 */
package com.pelvetor.recorder.model.upload;

import java.util.Date;

public class SyncDataGmail extends SyncData {
    public String MessageID;

    /**
     * MessageID stays null here.
     */
    public SyncDataGmail() {
    }

    public SyncDataGmail(String messageId) {
        MessageID = messageId;
    }

    /**
     * A null date makes needUpload answer true for any modified time.
     */
    public SyncDataGmail(Date date, String messageId) {
        super(date);
        MessageID = messageId;
    }
}
