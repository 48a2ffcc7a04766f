/*
 * Renders a record as HTML into the caller's StringBuilder, in either a two-column table layout or
 * a flat font-and-break layout chosen at construction. The constructor writes the opening markup
 * and finish writes the closing markup. inText tracks whether a text block opened by a timestamp
 * is still open. Bookmarks and speaker lines close it, and the next word then opens a fresh block
 * stamped with that word's start. Inside a block, a sentence end starts a new stamped block once
 * more than timestampInterval has passed since the last stamp.
 */
package com.pelvetor.recorder.transcribe.format;

import android.content.res.Resources;
import android.text.TextUtils;

import com.pelvetor.recorder.model.Bookmark;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.utility.UI;

public class HTMLFormatter implements Formatter.IFormatter {

    private final StringBuilder builder;
    private final Resources resources;

    /**
     * firstEntry is cleared by the first entry that has variants and is never set again; it only
     * stops a leading terminator from being written.
     */
    private boolean firstEntry = true;
    private boolean inText = false;
    private boolean newSentence = true;

    private final long timestampInterval;
    /**
     * Starting at 0 means the first sentence end after timestampInterval in a block opens a new
     * stamp.
     */
    private long lastTimestamp = 0;

    private final String sStart, sBookmarkStart, sBookmarkEnd;
    private final String sTimeStampStart, sTimeStampEnd;
    private final String sSpeakerStart, sSpeakerEnd;
    private final String sTextStart, sTextEnd;
    private final String sEnd;

    public HTMLFormatter(StringBuilder builder, Resources resources, long timestampInterval, boolean advanced) {
        this.builder = builder;
        this.resources = resources;

        this.timestampInterval = timestampInterval;

        // The table layout puts the timestamp and the text in two cells of one row; bookmark and
        // speaker rows span both columns.
        if (advanced) {
            this.sStart = "<table>";
            this.sBookmarkStart = "<tr><td valign=\"top\" colspan=\"2\"><font color=\"#43b98d\"><b>";
            this.sBookmarkEnd = "</b></font></td></tr>";
            this.sTimeStampStart = "<tr><td valign=\"top\"><font color=\"#43b98d\">";
            this.sTimeStampEnd = "</font></td>";
            this.sSpeakerStart = "<tr><td valign=\"top\" colspan=\"2\"><font color=\"#43b98d\">";
            this.sSpeakerEnd = "</font></td></tr>";
            this.sTextStart = "<td>";
            this.sTextEnd = "</td></tr>";
            this.sEnd = "</table>";
        } else {
            this.sStart = "";
            this.sBookmarkStart = "<font color=\"#43b98d\"><b>";
            this.sBookmarkEnd = "</b></font><br/>";
            this.sTimeStampStart = "<font color=\"#43b98d\">";
            this.sTimeStampEnd = "</font>";
            this.sSpeakerStart = "<font color=\"#43b98d\"><b>";
            this.sSpeakerEnd = "</b></font>";
            this.sTextStart = "";
            this.sTextEnd = "<br/>";
            this.sEnd = "<br/>";
        }

        // The opening markup is written at construction, so the builder must already hold any
        // preceding content, such as formatHTML's title.
        builder.append(this.sStart);
    }

    @Override
    public void add(Bookmark bookmark) {
        // Closing an open text block first keeps the bookmark in its own row or line.
        if (this.inText) {
            this.builder.append(this.sTextEnd);
            this.inText = false;
        }

        this.builder.append(this.sBookmarkStart);
        this.builder.append(TextUtils.htmlEncode(Formatter.formatBookmark(this.resources, bookmark)));
        this.builder.append(this.sBookmarkEnd);
    }

    @Override
    public void add(Transcription.Line line) {
        if (this.inText) {
            this.builder.append(this.sTextEnd);
            this.inText = false;
        }

        this.builder.append(this.sSpeakerStart);
        // The speaker number is an int, so it is appended without HTML encoding.
        this.builder.append("Speaker " + line.speaker);
        this.builder.append(this.sSpeakerEnd);
    }

    @Override
    public void add(Transcription.Entry e) {
        if (null == e.variants || 0 == e.variants.length) {
            return;
        }

        boolean wasFirstEntry = this.firstEntry;
        this.firstEntry = false;

        String str = e.variants[0];

        if (null == str) {
            // sentence terminator
            if (wasFirstEntry || !this.inText) {
                return;
            }
            this.builder.append(".");
            this.newSentence = true;

            // For example, with interval 30000, a last stamp at 0 and a terminator starting at
            // 31000, the current block is closed and a new one stamped with 31000 begins.
            if (e.start - this.lastTimestamp > this.timestampInterval) {
                this.openTimeStamp(e.start);
            }
        } else if (!str.isEmpty()) {
            if (!this.inText) {
                // The first word after a break opens a block stamped with that word's start
                // instead of being preceded by a space.
                this.openTimeStamp(e.start);
            } else {
                this.builder.append(" ");
            }

            str = Formatter.formatString(this.newSentence, str);
            this.newSentence = false;
            this.builder.append(TextUtils.htmlEncode(str));
        }
    }

    /**
     * The stamp time is recorded before any markup is written, so later interval checks measure
     * from this block.
     */
    private void openTimeStamp(long time) {
        this.lastTimestamp = time;
        if (this.inText) {
            this.builder.append(this.sTextEnd);
        }

        this.builder.append(this.sTimeStampStart);
        this.builder.append("[").append(UI.formatTimeMMSS(this.lastTimestamp)).append("] ");
        this.builder.append(this.sTimeStampEnd);

        this.builder.append(this.sTextStart);
        this.inText = true;
    }

    @Override
    public StringBuilder finish() {
        // An open text block is closed before the layout's closing markup, so the table rows or
        // break lines stay balanced.
        if (this.inText) {
            this.builder.append(this.sTextEnd);
        }
        this.inText = false;

        this.builder.append(this.sEnd);

        return this.builder;
    }
}
