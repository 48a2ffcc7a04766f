/*
 * Reads an AMR narrowband or wideband file into an mp4parser audio track without copying its
 * audio. The constructor checks the magic header to choose the mode. It then walks the file frame
 * by frame and keeps each frame's offset and length in a Sample, which reads its bytes from the
 * DataSource only when written or mapped. The DataSource must therefore stay open until the track
 * is written, and close() closes it. Each frame gets the same duration, and the sample entry and
 * timescale follow the detected mode.
 */
package com.pelvetor.recorder.importing.amr;

import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.AudioSampleEntry;
import com.googlecode.mp4parser.DataSource;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.TrackMetaData;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class AMRTrackImpl extends AbstractTrack {
    private final static byte[] magicNB = new byte[]{'#', '!', 'A', 'M', 'R', '\n'};
    private final static byte[] magicWB = new byte[]{'#', '!', 'A', 'M', 'R', '-', 'W', 'B', '\n'};
    /**
     * Payload sizes in bytes, indexed by the four-bit mode taken from each frame's header byte;
     * readSamples adds one for the header byte itself.
     */
    private final static int[] packedSize_nb = new int[]{12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private final static int[] packedSize_wb = new int[]{17, 23, 32, 36, 40, 46, 50, 58, 60, 5, 5, 0, 0, 0, 0, 0};
    private final DataSource dataSource;
    private final TrackMetaData trackMetaData = new TrackMetaData();
    private final SampleDescriptionBox sampleDescriptionBox = new SampleDescriptionBox();
    private final List<Sample> samples = new ArrayList<>();
    private final boolean isWB;
    private final long[] durations;

    public AMRTrackImpl(DataSource dataSource) throws IOException {
        this(dataSource, "eng");
    }

    public AMRTrackImpl(DataSource dataSource, String lang) throws IOException {
        super(dataSource.toString());
        this.dataSource = dataSource;
        // The header must be read first, because readSamples uses isWB both for the start offset
        // and for the size table.
        isWB = readHeader(dataSource);
        readSamples(dataSource);
        int sample_rate = isWB ? 16000 : 8000;
        AudioSampleEntry audioSampleEntry = new AudioSampleEntry(isWB ? "sawb" : "samr");
        audioSampleEntry.setChannelCount(1);
        audioSampleEntry.setSampleRate(sample_rate);
        audioSampleEntry.setDataReferenceIndex(1);
        audioSampleEntry.setSampleSize(16);

        sampleDescriptionBox.addBox(audioSampleEntry);
        this.trackMetaData.setCreationTime(new Date());
        this.trackMetaData.setModificationTime(new Date());
        this.trackMetaData.setLanguage(lang);
        this.trackMetaData.setVolume(1); // It's an audio track
        this.trackMetaData.setTimescale(sample_rate);
        // Sized after readSamples so there is one duration per frame; each frame spans
        // sample_rate/50 ticks at a timescale of sample_rate, so 320 ticks for WB and 160 for NB,
        // both 20 ms.
        durations = new long[samples.size()];
        Arrays.fill(durations, sample_rate/50);
    }

    // Returns true for an AMR-WB header, false for AMR-NB
    private boolean readHeader(DataSource dataSource) throws IOException {
        ByteBuffer bb = ByteBuffer.allocate(magicWB.length);
        if (dataSource.read(bb) == -1)
            throw new IOException("Failed to read header");
        boolean isWB = true;
        // Walks the WB magic to its first mismatch. Before index 5 both magics agree, so a
        // mismatch there also fails the NB check and throws; only index 5 holding the NB byte
        // makes the file NB.
        for (int i=0;; i++) {
            if (magicWB.length == i)
                break;
            if (magicWB[i] == bb.get(i))
                continue;
            if (i >= magicNB.length)
                throw new IOException("Not supported AMR file");
            if (magicNB[i] != bb.get(i))
                throw new IOException("Not supported AMR file");
            isWB = false;
            break;
        }
        return isWB;
    }

    private void readSamples(final DataSource dataSource) throws IOException {
        // Sets the position explicitly because readHeader read WB-length bytes, which for an NB
        // file ends inside the first frame.
        dataSource.position(isWB ? magicWB.length : magicNB.length);
        final ByteBuffer headerbb = ByteBuffer.allocate(1);
        final int[] packed_size = isWB ? packedSize_wb : packedSize_nb;

        for(;dataSource.position() < dataSource.size();) {
            ((Buffer) headerbb).rewind();
            final long pos = dataSource.position();
            dataSource.read(headerbb);
            byte header = headerbb.get(0);
            // Mode is bits 3 to 6 of the header byte; for example header 0x3C gives mode 7, so an
            // NB frame is packedSize_nb[7] + 1 = 32 bytes.
            int mode = (header >> 3) & 0x0f;
            final long size = packed_size[mode] + 1;

            Sample s = new Sample() {
                @Override
                public void writeTo(WritableByteChannel channel) throws IOException {
                    long written = dataSource.transferTo(pos, size, channel);
                    // A short transfer, such as a last frame cut off by end of file, is padded
                    // with zeros so the written length matches getSize.
                    if (written < size) {
                        channel.write(ByteBuffer.allocate((int)(size - written)));
                    }
                }

                @Override
                public long getSize() {
                    return size;
                }

                @Override
                public ByteBuffer asByteBuffer() {
                    try {
                        return dataSource.map(pos, size);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            // Steps from pos, not from the current position, which the one-byte header read has
            // already advanced.
            dataSource.position(pos + size);
            samples.add(s);
        }
    }

    @Override
    public void close() throws IOException {
        dataSource.close();
    }

    public SampleDescriptionBox getSampleDescriptionBox() {
        return sampleDescriptionBox;
    }

    @Override
    public long[] getSampleDurations() {
        return durations;
    }

    @Override
    public TrackMetaData getTrackMetaData() {
        return trackMetaData;
    }

    @Override
    public String getHandler() {
        return "soun";
    }

    @Override
    public List<Sample> getSamples() {
        return samples;
    }

    public String toString() {
        return "AMRTrackImpl";
    }
}
