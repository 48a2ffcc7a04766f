/*
 * Renders a Record's transcription and bookmarks through pluggable IFormatter sinks, and also
 * builds plain sentence text. format(IFormatter, Record) merges bookmarks, speaker lines (in "dia"
 * mode only) and entries into one time-ordered stream of add calls, then calls finish. The
 * SpannableStringBuilder overload writes capitalised, space-separated words within an optional
 * time window. advance computes the same text positions without building the text. formatHTML
 * wraps HTMLFormatter output in a page that carries the title and note.
 */
package com.pelvetor.recorder.transcribe.format;

import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.google.common.collect.ImmutableList;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.Bookmark;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.utility.UI;

import java.util.Stack;

public abstract class Formatter {

  /**
   * format() calls the add methods in time order and then calls finish exactly once.
   */
  public interface IFormatter<T> {

    void add(Bookmark bookmark);

    void add(Transcription.Entry e);

    void add(Transcription.Line line);

    T finish();
  }

  /**
   * Mirrors the plain-text layout from format(SpannableStringBuilder, …) without a time window: a
   * terminator adds 1 for "." unless pos is 0; a word adds a space when pos > 0, plus its length;
   * a pause counts as 1 for "…". For example, "hello" from 0 gives 5, then "world" gives 11, then
   * a terminator gives 12. Entries with no variants leave pos unchanged.
   */
  public static int advance(Transcription.Entry e, int pos) {
    if (null != e.variants && 0 != e.variants.length) {
      String str = e.variants[0];
      if (null == str) {
        // sentence terminator
        if (0 != pos) {
          ++pos;
        }
      } else {
        int len = str.length();
        if (len == 0) {
          // just pause
          len = 1;
        }
        if (pos > 0) {
          ++pos; // space between words
        }
        pos += len;
      }
    }
    return pos;
  }


  /**
   * An empty string is a pause and becomes "…"; otherwise only the first character is upper-cased
   * at a sentence start, so "hello" becomes "Hello".
   */
  public static String formatString(boolean NewSentence, String str) {
    if (str.isEmpty()) {
      str = "…";
    } else if (NewSentence) {
      if (1 == str.length()) {
        str = str.toUpperCase();
      } else {
        str = str.substring(0, 1).toUpperCase() + str.substring(1);
      }
    }
    return str;
  }

  public static String formatBookmark(Resources resources, Bookmark bm) {
    StringBuilder builder = new StringBuilder();
    // A bookmark with an empty name is labelled with the bookmark_item_name resource, followed by
    // its time.
    builder.append(bm.Name.isEmpty() ? resources.getString(R.string.bookmark_item_name) : bm.Name)
      .append(" ").append(UI.formatTimeMMSS(bm.Time));
    return builder.toString();
  }

  public static <T> T format(IFormatter<T> formatter, Record record) {
    Transcription.TranscriptDisplayMode mode = getFormatMode(record);
    final Transcription transcription = record.getTranscription();
    final ImmutableList<Bookmark> bookmarks = record.getBookmarks();
    Stack<Bookmark> bmStack = new Stack<>();

    // The list is pushed in reverse, so pop returns bookmarks in list order; the merge below
    // therefore keeps time order only if the list is sorted by Time.
    bmStack.addAll(bookmarks.reverse());

    // Bookmarks at time 0 are emitted before everything else, even when there is no transcription.
    while (!bmStack.isEmpty() && 0 == bmStack.peek().Time) {
      formatter.add(bmStack.pop());
    }

    if (null != transcription) {
      Stack<Transcription.Line> linesStack = new Stack<>();
      // Speaker lines take part only in "dia" display mode and only when there are some; otherwise
      // linesStack stays empty and no line is emitted.
      if (mode.equals(Transcription.TranscriptDisplayMode.dia)
        && null != transcription.lines
        && transcription.lines.length > 0) {
        ImmutableList<Transcription.Line> reverse = ImmutableList.copyOf(transcription.lines)
          .reverse();
        linesStack.addAll(reverse);
      }

      for (Transcription.Entry e : transcription.entries) {
        // Each bookmark earlier than the entry's end goes first; for example, a bookmark at 1200
        // comes before an entry spanning 1000–1500.
        while (!bmStack.isEmpty()) {
          Bookmark bookmark = bmStack.peek();
          // Bookmark.Time co-relate to entry
          if (bookmark.Time >= e.end) {
            break;
          }
          formatter.add(bmStack.pop());
        }
        // A speaker line that starts before the entry's end is emitted before that entry, so the
        // speaker label leads the words it covers.
        while (!linesStack.isEmpty()) {
          Transcription.Line line = linesStack.peek();
          if (line.start >= e.end) {
            break;
          }
          formatter.add(linesStack.pop());
        }
        formatter.add(e);
      }
    }
    // Bookmarks after the last entry, or all bookmarks when there is no transcription, are added
    // at the end.
    while (!bmStack.isEmpty()) {
      formatter.add(bmStack.pop());
    }
    return formatter.finish();
  }

  public static SpannableStringBuilder format(SpannableStringBuilder builder, Transcription transcription,
    long timeFrom, long timeTo) {
    // The caller's builder is cleared first, so one instance can be reused on each refresh.
    builder.clear();

    if (null != transcription) {
      boolean NewSentence = true;

      for (Transcription.Entry e : transcription.entries) {
        if (null == e.variants || 0 == e.variants.length) {
          continue;
        }

        // -1 turns off that bound; otherwise the window is [timeFrom, timeTo), tested on entry
        // start times only.
        if ((-1 == timeFrom || e.start >= timeFrom) &&
          (-1 == timeTo || e.start < timeTo)) {
          String str = e.variants[0];

          if (null == str) {
            // sentence terminator
            if (0 == builder.length()) {
              continue;
            }
            str = ".";
            NewSentence = true;
          } else {
            str = formatString(NewSentence, str);
            NewSentence = false;
            if (builder.length() > 0) {
              builder.append(" ");
            }
          }
          builder.append(str);
        }
      }
    }

    return builder;
  }

  public static String formatHTML(Record record, Resources resources) {
    StringBuilder b = new StringBuilder();
    b.append("<html><body>");
    b.append("<h1>").append(TextUtils.htmlEncode(String.valueOf(record.getTitle()))).append("</h1>");
    if (record.getNote() != null) {
      b.append("<p>").append(TextUtils.htmlEncode(record.getNote())).append("</p>");
    }
    // Uses the simple, non-table layout, with a new timestamp allowed after 30000 units of entry
    // time.
    HTMLFormatter htmlFormatter = new HTMLFormatter(b, resources, 30000, false);
    Formatter.format(htmlFormatter, record);
    b.append("</body></html>");
    return b.toString();
  }

  public static Transcription.TranscriptDisplayMode getFormatMode(Record record) {
    Transcription.TranscriptDisplayMode mode = record.getTranscriptViewMode();
    // When the record has no mode of its own, the default configured for the record's source is
    // used.
    if (null == mode) {
      mode = App.get().getPreferences().getTranscriptDefaultDisplayMode(record.getSource());
    }
    return mode;
  }
}
