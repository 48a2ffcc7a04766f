/*
 * Turns a recognizer's comma-separated text lines into a Transcription, with ranked word variants
 * per time span, and can also turn diarization lines into speaker spans. decode reads each text
 * line as start, end and a variant list, and hands the list to parseVariants, which ranks it by
 * weight. When diarization is given, each "time,speaker" mark closes the open span and, for a
 * non-zero speaker, opens the next one. The three splitters are shared across the whole call, so
 * each is reset with setString before it is iterated.
 */
package com.pelvetor.recorder.transcribe;

import android.text.TextUtils;

import com.google.common.collect.Multimap;
import com.google.common.collect.MultimapBuilder;
import com.pelvetor.recorder.model.Transcription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class Transformer {

  public static Transcription decode(Iterable<String> text, Iterable<String> diarization, Integer matchedSpeakerIdx) {
    List<Transcription.Entry> entries = new ArrayList<>();
    // The same splitter instances are reused for every text and diarization line; setString resets
    // each one before its iterator is taken.
    TextUtils.StringSplitter line_splitter = new TextUtils.SimpleStringSplitter(',');
    TextUtils.StringSplitter vars_splitter = new TextUtils.SimpleStringSplitter('|');
    TextUtils.StringSplitter data_splitter = new TextUtils.SimpleStringSplitter(':');

    for (String line : text) {
      line_splitter.setString(line);
      Iterator<String> iterator = line_splitter.iterator();
      // Long.decode also accepts hex and octal forms; a malformed field throws
      // NumberFormatException, which is not caught here, so one bad line aborts the whole decode.
      long start = Long.decode(iterator.next());
      long end = Long.decode(iterator.next());
      // The third comma field holds every variant, separated by '|', which is why the variants
      // themselves cannot contain commas.
      vars_splitter.setString(iterator.next());
      String[] vars = parseVariants(vars_splitter, data_splitter);
      entries.add(new Transcription.Entry(start, end, vars));
    }

    Transcription res = new Transcription();
    res.entries = entries.toArray(new Transcription.Entry[entries.size()]);

    // With no diarization, res.lines and res.matchedSpeakerIdx are left as the Transcription
    // constructor set them.
    if (diarization != null) {
      List<Transcription.Line> lines = new ArrayList<>();
      Transcription.Line current = null;
      for (String line : diarization) {
        line_splitter.setString(line);
        Iterator<String> iterator = line_splitter.iterator();
        long time = Long.decode(iterator.next());
        int speaker = Integer.decode(iterator.next());
        // Each mark ends the span that is open at its time; for example, marks "0,1", "5000,2",
        // "9000,0" give speaker 1 over 0–5000 and speaker 2 over 5000–9000.
        if (current != null) {
          current.end = time;
          lines.add(current);
          current = null;
        }
        // Speaker 0 closes the previous span without opening a new one, which leaves a gap with no
        // speaker.
        if (0 != speaker) {
          current = new Transcription.Line();
          current.start = time;
          current.speaker = speaker;
        }
      }
      if (current != null) {
        // The last open span runs to the end of the last text entry, or has zero length when there
        // are no entries.
        current.end = entries.isEmpty() ? current.start : entries.get(entries.size() - 1).end;
        lines.add(current);
      }
      if (!lines.isEmpty()) {
        res.lines = lines.toArray(new Transcription.Line[lines.size()]);
      }
      res.matchedSpeakerIdx = matchedSpeakerIdx;
    }
    return res;
  }

  private static String[] parseVariants(Iterable<String> variants, TextUtils.StringSplitter data_splitter) {
    // Tree keys keep the weights in ascending order, and array-list values keep insertion order
    // among equal weights.
    Multimap<Float, String> res = MultimapBuilder.treeKeys().arrayListValues().build();

    for (String variant : variants) {
      data_splitter.setString(variant);
      Iterator<String> iterator = data_splitter.iterator();

      String type = iterator.next();
      float w = Float.valueOf(iterator.next());
      // Variants of any other type are dropped, although their weight field is still parsed and
      // must be a valid float.
      if ("N".equals(type)) {
        // Pause
        res.put(w, "");
      } else if ("S".equals(type)) {
        // Sentence Terminator
        res.put(w, null);
      } else if ("W".equals(type)) {
        // Word
        String str = iterator.next();
        // toLowerCase() without arguments uses the device's default locale.
        str = str.toLowerCase();
        res.put(w, str);
      }
    }
    // values() comes out in ascending weight order, and the reversal puts the heaviest variant
    // first; for example, "W:0.2:foo|W:0.7:bar" gives ["bar","foo"], so variants[0] is the best
    // guess.
    String[] strings = res.values()
      .toArray(new String[res.size()]);
    Collections.reverse(Arrays.asList(strings)); //list in descending order

    return strings;
  }
}
