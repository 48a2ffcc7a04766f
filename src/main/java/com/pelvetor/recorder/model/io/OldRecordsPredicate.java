/*
 * Decides, from the user's preferences, which records are old enough to delete and which to skip
 * on import. The constructor computes one cutoff date, so every later check compares against that
 * same moment. An interval of -1 leaves the cutoff null; then nothing is deleted and everything is
 * imported.
 */
package com.pelvetor.recorder.model.io;

import android.content.Context;

import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.preferences.Preferences;

import java.util.Calendar;
import java.util.Date;

public class OldRecordsPredicate {
    private Date    mDeleteBefore;
    private boolean mDeleteUploadedOnly = true;

    public OldRecordsPredicate(Context ctx) {
        Preferences preferences = new Preferences(ctx);

        mDeleteUploadedOnly = preferences.getDeleteOldUploadedOnly();

        int days = preferences.getDeleteOldRecordsIntervalDays();

        // With 30 days the cutoff is now minus 30 days, keeping the current time of day.
        if (-1 != days) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -days);
            mDeleteBefore = cal.getTime();
        }
    }

    public Date getDeleteBeforeDate() {
        return mDeleteBefore;
    }

    public boolean shouldDelete(Record rec) {
        boolean res = false;

        if (null != mDeleteBefore) {
            Date recDate = rec.getDate();

            if (null != recDate) {
                // A record dated exactly at the cutoff counts as old, because only strictly later
                // dates are kept.
                if (!recDate.after(mDeleteBefore)) {
                    // When only uploaded records may go, a record qualifies only if its sync data
                    // holds a Gmail value.
                    if (!mDeleteUploadedOnly || (rec.getSyncData().getGmail() != null)) {
                        res = true;
                    }
                }
            }
        }

        return res;
    }

    public boolean shouldImport(Record rec) {
        boolean res = true;

        // Old records are refused on import only when deletion is not limited to uploaded ones;
        // otherwise they are imported and left to shouldDelete.
        if (null != mDeleteBefore && !mDeleteUploadedOnly) {
            Date recDate = rec.getDate();

            if (null != recDate) {
                if (!recDate.after(mDeleteBefore)) {
                    res = false;
                }
            }
        }

        return res;
    }
}
