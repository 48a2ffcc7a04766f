/*
 * Picks a tag reader and writer by file extension: MP3 files go to an adapter over Mp3Binary, and
 * MP4-family files go to an adapter over Mp4Binary and Mp4ISO. Both adapters are shared field-less
 * singletons, and the MP3 one turns library exceptions into logged null or false results.
 */
package com.pelvetor.recorder.utility.tagging;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class TagWriterFactory {
    private static ITagWriter sMP4TagWriter = new ITagWriter() {
        public byte[] read(File filename) {
            return Mp4Binary.read(filename);
        }

        public boolean write(File filename, byte[] tag)  {
            return Mp4Binary.write(filename, tag);
        }

        public boolean write(File file, String artist, String album, String title) {
            return Mp4ISO.write(file, artist, album, title);
        }
    };

    private static ITagWriter sMP3TagWriter = new ITagWriter() {
        public byte[] read(File filename) {
            // Any mp3agic or IO failure is logged and reported as null, the same result as a file
            // without the tag.
            byte[] data = null;
            try {
                data = Mp3Binary.read(filename);
            } catch (InvalidDataException | NotSupportedException |
                     UnsupportedTagException | IOException e) {
                Logger.log("MP3TagWriter:read", e);
            }

            return data;
        }

        public boolean write(File filename, byte[] tag) {
            boolean written = true;

            try {
                Mp3Binary.write(filename, tag);
            } catch (IOException | UnsupportedTagException | NotSupportedException |
                     InvalidDataException error) {
                written = false;
                Logger.log("MP3TagWriter:write", error);
            }

            return written;
        }

        // Artist, album and title writing is not provided for MP3, so this always reports false.
        public boolean write(File file, String artist, String album, String title) {
            return false;
        }
    };

    public static ITagWriter getWriter(String file) {
        ITagWriter writer = null;

        String fileExtension = OS.getFileExtension(file);
        // Lowercased with Locale.US so that "MP3" or "M4A" match regardless of the device locale.
        fileExtension = fileExtension.toLowerCase(Locale.US);
        switch (fileExtension) {
            case "mp3":
                writer = TagWriterFactory.sMP3TagWriter;
                break;
            case "mp4":
            case "m4a":
            case "3gp":
                writer = TagWriterFactory.sMP4TagWriter;
                break;
        }

        return writer;
    }

    public static ITagWriter getWriter(File file) {
        // Only the file name is used, so the directory path does not affect the choice.
        return TagWriterFactory.getWriter(file.getName());
    }
}
