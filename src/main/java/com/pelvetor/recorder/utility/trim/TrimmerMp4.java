/*
 * Cuts an MP4 file down to its first stretch of playing time with mp4parser. The file is parsed
 * into a Movie, and each track is replaced by a CroppedTrack that runs from sample 0 up to a
 * sample count worked out from that track's own timescale. The builder then writes the cropped
 * movie to the output file. The input data source is held open from the start of trim() to its
 * end, and is closed even when the method returns early or throws.
 */
package com.pelvetor.recorder.utility.trim;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.FileDataSourceImpl;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class TrimmerMp4
{
    /**
     * Writes a new MP4 holding the samples of every track that start before timeMSec. Returns
     * false when the input has no tracks.
     */
    static boolean trim(File in_file, File out_file, long timeMSec) throws IOException
    {
        // Opened before the try so that the finally block below can close it on every path,
        // including the early return for a file with no tracks and a parse or write failure.
        FileDataSourceImpl source = new FileDataSourceImpl(in_file);
        try
        {
            Movie movie = MovieCreator.build(source);
            List<Track> tracks = movie.getTracks();
            if (tracks.isEmpty())
                return false;

            List<Track> cropped = new ArrayList<>();
            for (Track track : tracks)
            {
                // Each track keeps its own timescale and sample durations, so the cut point is
                // converted separately for each track instead of being shared as one sample count.
                long timescale = track.getTrackMetaData().getTimescale();
                long[] durations = track.getSampleDurations();
                // Sample count whose summed duration first reaches timeMSec, in track time units.
                long end = timeMSec * timescale / 1000;
                // Example: timeMSec 60000 with timescale 16000 gives end 960000. With 1024-unit
                // samples the loop stops at count 938, where time is 960512, because sample 937
                // starts at 959488, which is still before end. A timeMSec of 0 or less leaves
                // count at 0.
                long time = 0;
                int count = 0;
                while (count < durations.length && time < end)
                    time += durations[count++];
                // Samples 0 up to count, with count excluded, stay in the track; a count of 0
                // gives an empty track.
                cropped.add(new CroppedTrack(track, 0, count));
            }
            // The source must stay open until the builder below has read the sample data, which is
            // why it is closed only in the finally block.
            movie.setTracks(cropped);

            Container container = new DefaultMp4Builder().build(movie);
            // The output stream is closed by try-with-resources before the finally block closes
            // the input source.
            try (FileOutputStream out = new FileOutputStream(out_file))
            {
                container.writeContainer(out.getChannel());
            }
            return true;
        }
        finally
        {
            source.close();
        }
    }
}
