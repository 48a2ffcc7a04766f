/*
 * Stores and retrieves an opaque byte array in a custom ID3v2 frame of an MP3 file, using mp3agic.
 * read returns the data of the first frame with the ID3TAG id. write saves a copy of the file with
 * that frame into a temporary file, then deletes the original and renames the copy over it, so the
 * private write must finish before the swap begins.
 */
package com.pelvetor.recorder.utility.tagging;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Frame;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2ObseleteFrame;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;
import com.pelvetor.recorder.utility.OS;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * This class will handle the recording of the binary tag in the ID3 data
 */
class Mp3Binary {
    private static String ID3TAG = "VSIR";

    /**
     * With replace set, an existing frame set for the id is cleared first, so the tag ends up with
     * exactly one frame of that id.
     */
    private static void addFrame(Map<String, ID3v2FrameSet> frameSets, ID3v2Frame new_frame,
                                 boolean replace) {
        ID3v2FrameSet frameSet = frameSets.get(new_frame.getId());
        if (frameSet == null) {
            frameSet = new ID3v2FrameSet(new_frame.getId());
            frameSet.addFrame(new_frame);
            frameSets.put(new_frame.getId(), frameSet);
        }
        else if (replace) {
            frameSet.clear();
            frameSet.addFrame(new_frame);
        }
        else {
            frameSet.addFrame(new_frame);
        }
    }

    private static List<ID3v2Frame> getFrame(Map<String, ID3v2FrameSet> frameSets, String id) {
        ID3v2FrameSet frameSet = frameSets.get(id);
        return (frameSet == null) ? null : frameSet.getFrames();
    }

    /**
     * Picks the frame class that matches the tag's layout: obsolete-format tags get
     * ID3v2ObseleteFrame, version "3.0" gets ID3v2Frame, and "4.0" or any other version gets
     * ID3v24Frame.
     */
    private static ID3v2Frame createFrame(boolean obseleteFormat, String version, String id, byte[] data) {
        ID3v2Frame frame = obseleteFormat ? new ID3v2ObseleteFrame(id, data) :
                           "4.0".equals(version) ? new ID3v24Frame(id, data) :
                           "3.0".equals(version) ? new ID3v2Frame(id, data) :
                                                        new ID3v24Frame(id, data);
        return frame;
    }

    public static byte[] read(File filename) throws InvalidDataException, NotSupportedException,
             UnsupportedTagException, IOException {
        // Stays null when the file has no ID3v2 tag or the tag has no frame with this id.
        byte[] data = null;
        Mp3File file = new Mp3File(filename);//gets mp3 data
        ID3v2 tag = file.getId3v2Tag();

        if (tag != null){
            List<ID3v2Frame>  frames = Mp3Binary.getFrame(tag.getFrameSets(), ID3TAG);
            if (frames != null && frames.size() != 0) {
                ID3v2Frame frame = frames.get(0);
                data = frame.getData();
            }
        }
        return data;
    }

    public static void write(File filename, byte[] tag) throws IOException, UnsupportedTagException,
        InvalidDataException, NotSupportedException  {
        // The tagged copy is written to a separate tmp-extension file and swapped in only after it
        // is complete; a failed delete or rename surfaces as IOException.
        File tempname =  OS.setExtension(filename, "tmp");

        Mp3Binary.write(filename, tempname, tag);
        boolean deleted = filename.delete();
        if (!deleted) {
            throw new IOException("Could not delete file while writing the tag");
        }

        boolean renamed = tempname.renameTo(filename);
        if (!renamed) {
            throw new IOException("Move failed");
        }
    }

    private static void write(File filename, File out_name, byte[] tag) throws IOException, UnsupportedTagException,
                                   InvalidDataException, NotSupportedException  {
        Mp3File file = new Mp3File(filename);//gets mp3 data
        ID3v2 id3 = file.getId3v2Tag();
        // Files without an ID3v2 tag get a new v2.4 tag carrying a default comment before the
        // frame is added.
        if (id3 == null) {
            id3 = new ID3v24Tag();
            file.setId3v2Tag(id3);

            id3.setComment("Pelvetor Recorder");
        }

        Map<String, ID3v2FrameSet> frames = id3.getFrameSets();

        ID3v2Frame frame = createFrame( id3.getObseleteFormat(), id3.getVersion(), ID3TAG, tag);
        addFrame(frames, frame, true);

        id3.setPadding(!id3.getPadding());
        id3.setPadding((!id3.getPadding()));

        file.save(out_name.getAbsolutePath());
    }
}
