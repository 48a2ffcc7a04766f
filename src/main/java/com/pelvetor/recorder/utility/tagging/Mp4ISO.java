/*
 * Opens the MP4 with mp4parser, finds or creates the moov/udta/meta/ilst chain, and sets or adds
 * one artist, album and title box. The edited moov may change size, so chunk offsets that point
 * past it are shifted by the difference. The whole box tree is then written to a sibling ".tag"
 * file, which is renamed over the original.
 */
package com.pelvetor.recorder.utility.tagging;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.HandlerBox;
import com.coremedia.iso.boxes.MetaBox;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.coremedia.iso.boxes.apple.AppleItemListBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.boxes.apple.AppleAlbumBox;
import com.googlecode.mp4parser.boxes.apple.AppleArtistBox;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.boxes.apple.Utf8AppleDataBox;
import com.googlecode.mp4parser.util.Path;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Writes the iTunes text tags (artist, album, title) of an MP4 file: moov/udta/meta/ilst.
 */
class Mp4ISO {

    /**
     * Rewrites the file through a temporary copy, keeping every other top-level box in its place,
     * so the binary tag atom stays last. Returns false on any failure, leaving the file as it was.
     */
    static boolean write(File file, String artist, String album, String title) {
        // Placed beside the file, so the final rename stays within one directory.
        File tmp = new File(file.getPath() + ".tag");
        try {
            try (IsoFile iso = new IsoFile(new FileDataSourceImpl(file))) {
                MovieBox moov = iso.getMovieBox();
                if (moov == null)
                    return false;
                // Taken before any edit; box sizes follow their current contents, so comparing
                // with the later size gives the growth.
                long oldSize = moov.getSize();

                AppleItemListBox ilst = getItemList(moov);
                setValue(ilst, AppleArtistBox.class, new AppleArtistBox(), artist);
                setValue(ilst, AppleAlbumBox.class, new AppleAlbumBox(), album);
                setValue(ilst, AppleNameBox.class, new AppleNameBox(), title);

                // Media data after a grown moov moves by the growth: shift the chunk offsets.
                long delta = moov.getSize() - oldSize;
                if (delta != 0) {
                    // The sum of the sizes of the top-level boxes before moov, which is moov's
                    // byte position in the file.
                    long moovStart = 0;
                    for (Box box : iso.getBoxes()) {
                        if (box == moov)
                            break;
                        moovStart += box.getSize();
                    }
                    // The recursive search reaches the chunk offset table of every track.
                    for (ChunkOffsetBox co : moov.getBoxes(ChunkOffsetBox.class, true)) {
                        long[] offsets = co.getChunkOffsets();
                        // Only offsets past moov's start point at data behind it. For example,
                        // with moovStart 32 and a growth of 120, offset 5000 becomes 5120; when
                        // mdat comes before moov, the offsets stay unchanged.
                        for (int i = 0; i < offsets.length; i++)
                            if (offsets[i] > moovStart)
                                offsets[i] += delta;
                        co.setChunkOffsets(offsets);
                    }
                }

                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    // Serialises the whole edited box tree, including the unchanged boxes read
                    // from the source file.
                    iso.getBox(out.getChannel());
                }
            }
            // Runs after the IsoFile is closed, so the source file is no longer open when it is
            // replaced.
            return tmp.renameTo(file);
        } catch (Exception e) {
            // Only the temporary copy was written, so deleting it leaves the original untouched.
            tmp.delete();
            return false;
        }
    }

    private static AppleItemListBox getItemList(MovieBox moov) {
        UserDataBox udta = Path.getPath(moov, "udta");
        if (udta == null) {
            udta = new UserDataBox();
            moov.addBox(udta);
        }
        MetaBox meta = Path.getPath(udta, "meta");
        if (meta == null) {
            meta = new MetaBox();
            HandlerBox hdlr = new HandlerBox();
            // An iTunes-style meta box needs the mdir handler ahead of its item list.
            hdlr.setHandlerType("mdir");
            meta.addBox(hdlr);
            udta.addBox(meta);
        }
        AppleItemListBox ilst = Path.getPath(meta, "ilst");
        if (ilst == null) {
            ilst = new AppleItemListBox();
            meta.addBox(ilst);
        }
        return ilst;
    }

    private static <T extends Utf8AppleDataBox> void setValue(AppleItemListBox ilst, Class<T> type, T fresh, String value) {
        List<T> existing = ilst.getBoxes(type);
        if (existing.isEmpty()) {
            fresh.setValue(value);
            ilst.addBox(fresh);
        } else {
            // Only the first existing box of the type is updated; fresh is used only when there is
            // none.
            existing.get(0).setValue(value);
        }
    }
}
