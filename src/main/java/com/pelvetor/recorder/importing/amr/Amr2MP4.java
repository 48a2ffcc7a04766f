/*
 * Converts an AMR file into an MP4 file holding one audio track, built by mp4parser with a file
 * type box that declares only the isom brand.
 */
package com.pelvetor.recorder.importing.amr;

import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.FileTypeBox;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class Amr2MP4 {
    /**
     * Replaces the default file type box with major brand isom, minor version 1 and isom as the
     * sole compatible brand.
     */
    private static class Mp4Builder extends DefaultMp4Builder {
        @Override
        protected FileTypeBox createFileTypeBox(Movie movie) {
            List<String> compatibleBrands = new ArrayList<>();
            compatibleBrands.add("isom");
            return new FileTypeBox("isom", 1, compatibleBrands);
        }
    }

    public static void convert(String amr_file, String mp4_file) throws IOException {
        // The track reads its samples from the AMR file until the MP4 is written; closed after.
        try (FileDataSourceImpl amr = new FileDataSourceImpl(amr_file)) {
            AMRTrackImpl amrTrack = new AMRTrackImpl(amr);
            Movie file = new Movie();
            file.addTrack(amrTrack);
            Container out = new Mp4Builder().build(file);
            // The output file is opened only after the track has parsed, so an unsupported AMR
            // header throws before any MP4 file is created.
            try (FileOutputStream fos = new FileOutputStream(new File(mp4_file))) {
                out.writeContainer(fos.getChannel());
            }
        }
    }
}
