/*
 * Reads and writes a Record stored as a tag inside a file, through the ITagWriter that
 * TagWriterFactory picks for that file. fromFile accepts both the binary RecordTag container and
 * plain record JSON; toFile always writes the binary form. setTitle ties these together: it
 * updates the title, saves the tag, then renames the file.
 */
package com.pelvetor.recorder.model.io;

import android.content.Context;

import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.recorder.VoiceRecordService;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.tagging.ITagWriter;
import com.pelvetor.recorder.utility.tagging.TagWriterFactory;

import java.io.File;
import java.io.IOException;

public abstract class RecordsFileIO {
  /**
   * Returns null when no writer handles the file, when no tag data is found, or when any step
   * throws; failures are logged.
   */
  public static Record fromFile(File file, boolean storeCache) {
    Record res = null;

    try {
      ITagWriter writer = TagWriterFactory.getWriter(file);

      if (writer != null) {
        byte[] tagData = writer.read(file);

        if (tagData != null) {
          boolean is_tag = RecordTag.isTag(tagData);

          if (is_tag) {
            res = RecordTag.decode(tagData, false);
          } else {
            // Data without the VSCR id is treated as plain record JSON.
            res = RecordTag.decodeObject(tagData, Record.class, false);
          }

          if (null != res) {
            res.setFile(file);
            // With storeCache, the record is written back when its format was updated or it came
            // from plain JSON, which turns it into the binary tag.
            if (!storeCache) {
              res.updateFormat();
            } else {
              if (res.updateFormat() || !is_tag) {
                toFile(res);
              }
            }
          }
        }
      }
    } catch (Exception e) {
      Logger.log("RecordsFileIO.fromFile", e);
      res = null;
    }

    return res;
  }

  public static boolean toFile(Record record) {
    boolean result = false;

    try {
      File file = record.getFile();

      ITagWriter writer = TagWriterFactory.getWriter(file);

      if (writer != null) {
        byte[] tagData = RecordTag.encode(record);

        if (tagData != null) {
          result = writer.write(file, tagData);
        }
      }
    } catch (IOException e) {
      Logger.log("RecordsFileIO.toFile", e);
      result = false;
    }

    return result;
  }

  public static void setTitle(Context ctx, Record rec, String title) {
    rec.setTitle(title);

    if (new Preferences(ctx).getMetaTagging()) {
      VoiceRecordService.writeTag(rec);
    }

    toFile(rec);

    // The name is generated after the tag is written, so it uses the new title; if the rename
    // fails, the record keeps its old file.
    File new_name = new File(rec.getFile().getParent(), VoiceRecordService.genFileName(rec));
    renameFile(rec, new_name);
  }

  public static void renameFile(Record rec, File new_name) {

    File oldFile = rec.getFile();

    if (oldFile.renameTo(new_name)) {
      rec.setFile(new_name);
    }
  }

}
