/*
 * Builds styled text for a TextView from the formatter stream. Bookmarks become enlarged green
 * headings framed by blank lines, speaker lines become green labels, and words are joined by
 * spaces with sentence capitalisation. After each heading, firstEntry is set again, so the next
 * word gets no leading space and a terminator right after the heading is dropped.
 */
package com.pelvetor.recorder.transcribe.format;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.Bookmark;
import com.pelvetor.recorder.model.Transcription;

public class TextViewFormatter implements Formatter.IFormatter {

  private SpannableStringBuilder mBuilder = new SpannableStringBuilder();
  private boolean firstEntry = true;
  private boolean newSentence = true;
  private final Resources resources;

  public TextViewFormatter(Resources resources) {
    this.resources = resources;
  }

  @Override
  public void add(Bookmark bookmark) {
    // On non-empty text, an extra newline is added so a blank line comes before the heading; for
    // example, "hi" becomes "hi\n\n<name>\n\n".
    int pos = mBuilder.length();
    if (pos != 0) {
      mBuilder.append("\n");
    }
    mBuilder.append("\n");
    pos = mBuilder.length();
    mBuilder.append(Formatter.formatBookmark(resources, bookmark));
    int end = mBuilder.length();
    mBuilder.append("\n\n");
    // Both spans cover only the bookmark label, not the surrounding newlines.
    mBuilder.setSpan(new RelativeSizeSpan(1.1f), pos, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    mBuilder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.pelvetor_green)), pos, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

    firstEntry = true;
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
        if (wasFirstEntry) {
          return;
        }
        mBuilder.append(".");
        this.newSentence = true;
      } else {
        // A pause writes nothing, but firstEntry is already cleared above, so a word after a
        // leading pause gets a space.
        if (str.isEmpty()) {
          return;
        }
        if (!wasFirstEntry) {
          mBuilder.append(" ");
        }

        str = Formatter.formatString(this.newSentence, str);
        this.newSentence = false;
        mBuilder.append(str);
      }
  }

  @Override
  public void add(Transcription.Line line) {
    int pos = mBuilder.length();
    if (pos != 0) {
      mBuilder.append("\n");
    }
    // The colour span starts at the old length, so it covers the separating newline, the label and
    // the trailing newline.
    mBuilder.append("Speaker "+line.speaker).append("\n");
    int end = mBuilder.length();
    mBuilder.setSpan(new ForegroundColorSpan(resources.getColor(R.color.pelvetor_green)), pos, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
    firstEntry = true;
  }

  @Override
  public SpannableStringBuilder finish() {
    return mBuilder;
  }
}
