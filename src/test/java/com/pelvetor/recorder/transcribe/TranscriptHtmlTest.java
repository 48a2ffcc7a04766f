/*
 * Exports a record with a decoded transcript and a bookmark as HTML, and compares the result with
 * the complete expected page.
 */
package com.pelvetor.recorder.transcribe;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.model.Bookmark;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.transcribe.format.Formatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TranscriptHtmlTest {

    @Test
    public void transcriptIsExportedWithATimestampEveryHalfMinuteAndBookmarks() {
        Record rec = new Record(new File("talk.mp3"));
        rec.setSource(Record.Source.Note);
        // The ampersand in the title must appear as &amp; in the heading.
        rec.setTitle("Talk & notes");
        // "hello" outweighs "hallo", so the capitalised "Hello" opens the text. The S entries end
        // sentences with a full stop, and the 31 s words fall after the first 30-second mark.
        rec.setTranscription(Transformer.decode(Arrays.asList("0,400,W:0.9:hello|W:0.1:hallo", "400,800,W:0.8:world",
                "800,900,S:1", "31000,31400,W:0.9:again", "31400,31500,S:1", "32000,32600,N:0.5",
                "32600,33000,W:0.7:bye", "33000,33100,S:1"), null, null));
        // A bookmark at 40000 ms is shown as "Outro 00:40" in bold after the transcript lines.
        rec.addBookmark(new Bookmark("Outro", 40000));
        String html = Formatter.formatHTML(rec, App.get().getResources());
        // a sentence ending over 30 s after the last timestamp starts a new one
        assertEquals("<html><body><h1>Talk &amp; notes</h1><font color=\"#43b98d\">[00:00] </font>Hello world. Again."
                + "<br/><font color=\"#43b98d\">[00:31] </font> Bye.<br/><font color=\"#43b98d\"><b>Outro 00:40</b></font><br/>"
                + "<br/></body></html>", html);
    }
}
