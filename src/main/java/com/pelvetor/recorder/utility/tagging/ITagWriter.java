package com.pelvetor.recorder.utility.tagging;

import java.io.File;

/**
 * Reads and writes an embedded binary tag and basic artist, album and title metadata.
 */
public interface ITagWriter {
    byte[] read(File filename);

    boolean write(File filename, byte[] tag);

    boolean write(File file, String artist, String album, String title);
}
