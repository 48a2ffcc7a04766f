/*
 * Writes a real tone file of the given length into a source's records folder, then saves its
 * record metadata with RecordsFileIO, so the records list and other screens find it just as they
 * find a recording.
 */
package com.pelvetor.recorder.activities;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.Audio;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.io.RecordsFileIO;

import java.io.File;
import java.util.Date;

import static org.junit.Assert.assertTrue;

/**
 * Records on disk in the app's own format, as the recorders leave them.
 */
class Fixtures {
    static Record record(Record.Source source, String phone, int seconds, String ext) throws Exception {
        File dir = App.get().getRecords().getPath(source);
        dir.mkdirs();
        // The nanoTime suffix keeps names distinct when several records of one source are made in
        // one test.
        Record rec = new Record(Audio.tone(new File(dir, source + "-" + System.nanoTime() + ext), seconds));
        rec.setSource(source);
        rec.setDate(new Date());
        // Length is in milliseconds: 70 seconds gives 70000.
        rec.setLength(seconds * 1000L);
        if (phone != null) {
            Record.Person p = new Record.Person();
            p.Phone = phone;
            rec.setInterlocutor(p);
        }
        // Fails the test straight away if the metadata could not be written.
        assertTrue(RecordsFileIO.toFile(rec));
        return rec;
    }
}
