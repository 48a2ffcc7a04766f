package com.pelvetor.recorder.model.upload;

import java.util.Date;

/**
 * One upload of a record. Date is taken when the upload starts, so a record modified afterwards
 * is uploaded again.
 */
public abstract class SyncData {
    public Date Date;

    protected SyncData() {
        this(new Date());
    }

    protected SyncData(Date date) {
        Date = date;
    }

    /**
     * True when the record was modified after Date; an equal time counts as uploaded.
     */
    public boolean needUpload(Date modified) {
        return Date == null || (modified != null && modified.after(Date));
    }
}
