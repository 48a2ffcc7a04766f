/*
 * Checks that upload bookkeeping reports an upload as needed for each target until that target is
 * synced, and again once the modification date moves past the synced one.
 */
package com.pelvetor.recorder.model.upload;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SyncMetaTest {

    @Test
    public void uploadNeededUntilSyncedAndAgainAfterAChange() {
        SyncMeta meta = new SyncMeta();
        Date modified = new Date(1000);
        assertTrue(meta.needUpload(modified, "gmail"));

        meta.set(new SyncDataGmail(modified, "<id@host>"));
        assertFalse(meta.needUpload(modified, "gmail"));
        // Syncing gmail leaves gdrive pending. A later modification date, 2000 against 1000, makes
        // gmail pending again.
        assertTrue(meta.needUpload(modified, "gdrive"));
        assertTrue(meta.needUpload(new Date(2000), "gmail"));
    }
}
