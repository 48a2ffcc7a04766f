/*
 * Collapses a transcription into a list of commands: each bookmark becomes its own command, and
 * runs of consecutive entries from the same speaker merge into one time span. Speaker lines
 * produce no command of their own; they only set the speaker recorded on later entries.
 */
package com.pelvetor.recorder.transcribe.format;

import com.pelvetor.recorder.model.Bookmark;
import com.pelvetor.recorder.model.Transcription;

import java.util.LinkedList;
import java.util.List;

public class CommandsFormatter implements Formatter.IFormatter<List<CommandsFormatter.Command>> {

  public static class Command {

    public Bookmark bookmark;

    public long start;

    public long end;

    public int speaker;

    public boolean isBookmark() {
      return null != bookmark;
    }

    Command(Bookmark bm) {
      bookmark = bm;
    }

    Command(Transcription.Entry e, int spk) {
      start = e.start;
      end = e.end;
      speaker = spk;
    }
  }

  @Override
  public void add(Bookmark bookmark) {
    mCommands.add(new Command(bookmark));
  }

  @Override
  public void add(Transcription.Entry e) {
    // An entry extends the last command unless there is none, the last one is a bookmark, or the
    // speaker has changed; for example, entries 0–500 and 500–900 under one speaker become a
    // single command spanning 0–900.
    Command last = mCommands.peekLast();
    if (null == last) {
      mCommands.add(new Command(e, mCurrentSpeaker));
    } else if (last.isBookmark() || last.speaker != mCurrentSpeaker) {
        mCommands.add(new Command(e, mCurrentSpeaker));
    } else {
      last.end = e.end;
    }
  }

  @Override
  public void add(Transcription.Line line) {
    mCurrentSpeaker = line.speaker;
  }

  @Override
  public List<Command> finish() {
    return mCommands;
  }

  private final LinkedList<Command> mCommands = new LinkedList<>();

  /**
   * Stays 0 until the first speaker line arrives, so entries before any line are attributed to
   * speaker 0.
   */
  private int mCurrentSpeaker;
}
