/*
 * Packs a Record into a small binary container and unpacks it again. The container starts with an
 * 8-byte header (the VSCR id, a version and a chunk count), then one 14-byte descriptor per chunk,
 * then the chunk bodies in the same order. One chunk holds the record as JSON without its File and
 * Transcription fields. An optional second chunk holds the transcription as compressed JSON.
 * encode computes each chunk's offset before writing; decode reads all descriptors, then all
 * bodies in sequence, and looks chunks up by id.
 */
package com.pelvetor.recorder.model.io;

import com.google.gson.Gson;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.utility.CompressionUtil;
import com.pelvetor.recorder.utility.serializers.JSON;
import com.pelvetor.recorder.utility.serializers.SpecificClassExclusionStrategy;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.Callable;

import org.apache.commons.io.output.ByteArrayOutputStream;

public abstract class RecordTag {
    /**
     * Read both when writing and when reading the transcription chunk, so encode and decode must
     * agree on it.
     */
    private static final boolean      compressTranscription = true;
    private static final short        version               = 0;
    /**
     * Leaves File and Transcription out of the record JSON; the transcription travels in its own
     * chunk, and RecordsFileIO.fromFile sets the file after decoding.
     */
    private static final Gson         gsonRec               = JSON.makeGson(new
            SpecificClassExclusionStrategy
            (File.class),
            new SpecificClassExclusionStrategy(Transcription
            .class));
    private static final Gson         gsonDef               = JSON.getDefaultGson();
    private static final byte[]       HEADER_ID             = "VSCR".getBytes(StandardCharsets.US_ASCII);
    private static final byte[]       RECORD_CHUNK_ID       = "RECD".getBytes(StandardCharsets.US_ASCII);
    private static final byte[]       TRANSCRIPT_CHUNK_ID   = "TRAN".getBytes(StandardCharsets
            .US_ASCII);

    private static class Header {
        /**
         * A 4-byte id plus two shorts.
         */
        public static final int SIZE = 8;

        public final byte[] id = HEADER_ID;
        public short chunks;
        public short version;

        public Header(short size, short version) {
            this.chunks = size;
            this.version = version;
        }

        /**
         * Reads and checks a header at the stream's current position, throwing if the id is not
         * VSCR.
         */
        Header(DataInputStream ids) throws IOException {
            read(ids);
        }

        public void read(DataInputStream ids) throws IOException {
            byte[] _id = new byte[4];

            if (_id.length != ids.read(_id)) {
                throw new IOException("Failed to decode chunk header id");
            }

            if (!Arrays.equals(this.id, _id)) {
                throw new IOException("Invalid meta tag header");
            }

            // Version comes before the chunk count, matching the order writeHeader uses.
            this.version = ids.readShort();
            this.chunks = ids.readShort();
        }

        public void writeHeader(DataOutputStream ods) throws IOException {
            ods.write(id);
            ods.writeShort(version);
            ods.writeShort(chunks);
        }
    }

    private static class ChunkHeader {
        /**
         * Id, offset, size and version give 4 + 4 + 4 + 2 = 14 bytes; the body is not counted.
         */
        public static final int SIZE = 4 + 4 + 4 + 2;

        public byte[] id = new byte[4];
        public int offset;
        public int size;
        public short version;
        /**
         * The body is kept apart from the fixed-size descriptor and is written only after all
         * descriptors.
         */
        transient byte[] data;

        ChunkHeader(DataInputStream ids) throws IOException {
            read(ids);
        }

        public ChunkHeader(byte[] id, byte[] data, short version) {
            this.id = id;
            this.data = data;
            this.version = version;
            this.size = this.data.length;
        }

        public void read(DataInputStream ids) throws IOException {
            if (id.length != ids.read(id)) {
                throw new IOException("Failed to decode chunk header id");
            }

            this.offset = ids.readInt();
            this.size = ids.readInt();
            this.version = ids.readShort();
        }

        public void writeHeader(DataOutputStream ods) throws IOException {
            ods.write(id);
            ods.writeInt(offset);
            ods.writeInt(size);
            ods.writeShort(version);
        }

        public void writeData(DataOutputStream ods) throws IOException {
            ods.write(data);
        }

        /**
         * Bodies are read sequentially rather than by offset, so this must run after all
         * descriptors are read and in chunk order.
         */
        public void readData(DataInputStream ids) throws IOException {
            data = new byte[size];
            if (size != ids.read(data)) {
                throw new IOException("Failed to decode chunk data");
            }
        }

        /**
         * Returns the first header with a matching id, or null; later duplicates are ignored.
         */
        public static ChunkHeader getByID(byte[] id, Collection<ChunkHeader> headers) {
            for (ChunkHeader h : headers) {
                if (Arrays.equals(id, h.id)) {
                    return h;
                }
            }

            return null;
        }
    }

    /**
     * Checks only the first four bytes for the VSCR id; arrays shorter than four bytes are never
     * tags.
     */
    public static boolean isTag(byte[] data) {
        boolean res = false;
        if (data.length >= HEADER_ID.length) {
            for (int i = 0; HEADER_ID.length != i; ++i) {
                if (data[i] != HEADER_ID[i]) {
                    return res;
                }
            }

            res = true;
        }
        return res;
    }

    public static byte[] encode(Record rec) throws IOException {
        ArrayList<ChunkHeader> headers = new ArrayList<>(2);
        String recJSon;
        Transcription transcription;

        // Taking the JSON and the transcription under the record's lock gives one consistent
        // snapshot against other code that also synchronizes on the record.
        synchronized (rec) {
            recJSon = gsonRec.toJson(rec);
            transcription = rec.getTranscription();
        }

        byte[] temp = recJSon.getBytes("UTF-8");

        headers.add(new ChunkHeader(RECORD_CHUNK_ID, temp, version));

        if (transcription != null) {
            temp = gsonDef.toJson(transcription).getBytes("UTF-8");

            if (compressTranscription) {
                temp = CompressionUtil.compressByteArray(temp);
            }

            headers.add(new ChunkHeader(TRANSCRIPT_CHUNK_ID, temp, version));
        }

        Header header = new Header((short) headers.size(), version);

        // With two chunks this is 8 + 2 * 14 = 36, so the record body starts at 36 and the
        // transcription starts at 36 plus the record size.
        final int headers_size = Header.SIZE + headers.size() * ChunkHeader.SIZE;

        int pos = headers_size;
        for (ChunkHeader hdr : headers) {
            hdr.offset = pos;
            pos += hdr.size;
        }

        // pos now equals the total length and serves as the initial buffer capacity.
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(pos);

        final DataOutputStream buffer = new DataOutputStream(byteArrayOutputStream);
        header.writeHeader(buffer);
        for (ChunkHeader hdr : headers) {
            hdr.writeHeader(buffer);
        }

        // The offsets assume the headers take exactly headers_size bytes; this check enforces that
        // layout.
        if (headers_size != buffer.size()) {
            throw new IOException("Wrong headers block size.");
        }

        for (ChunkHeader hdr : headers) {
            hdr.writeData(buffer);
        }

        buffer.close();

        return byteArrayOutputStream.toByteArray();
    }

    public static Record decode(byte[] buffer, boolean decodeTranscription) throws IOException {
        final DataInputStream ids = new DataInputStream(new ByteArrayInputStream(buffer));

        Header header = new Header(ids);
        // A tag with zero chunks gets through here and fails below with the missing Record chunk
        // error.
        ChunkHeader[] chunkHeaders = new ChunkHeader[header.chunks];

        for (int i = 0; header.chunks != i; ++i) {
            chunkHeaders[i] = new ChunkHeader(ids);
        }

        for (ChunkHeader h : chunkHeaders) {
            h.readData(ids);
        }

        final ChunkHeader recChunk = ChunkHeader.getByID(RECORD_CHUNK_ID, Arrays.asList(chunkHeaders));

        if (null == recChunk) {
            throw new IOException("Missing required Record chunk");
        }

        // An empty record chunk decodes to null and is rejected.
        Record res = decodeObject(recChunk.data, Record.class, false);

        if (res == null) {
            throw new IOException("Failed to decode Record chunk");
        }

        final ChunkHeader trsChunk = ChunkHeader.getByID(TRANSCRIPT_CHUNK_ID, Arrays.asList(chunkHeaders));

        if (null != trsChunk) {

            final byte[] trsData = trsChunk.data;

            // Either decode now, or give the record a task that decodes the captured bytes later,
            // so decompression happens only when the task runs.
            if (decodeTranscription) {

                Transcription transcription = decodeObject(trsData, Transcription.class, compressTranscription);

                res.setTranscriptionDirect(transcription);
            } else {
                Callable<Transcription> transcriptionTask = new Callable<Transcription>() {
                    @Override
                    public Transcription call() throws Exception {
                        return decodeObject(trsData, Transcription.class, compressTranscription);
                    }
                };
                res.setTranscriptionFuture(transcriptionTask);
            }
        }

        return res;
    }

    public static <T> T decodeObject(byte[] data, Class<T> cls, boolean shouldUnzip) throws
            UnsupportedEncodingException {
        T result;

        // Empty input yields null without calling Gson.
        if (0 == data.length) {
            result = null;
        } else {
            byte[] temp = shouldUnzip ? CompressionUtil.decompressByteArray(data) : data;
            String json = new String(temp, "UTF-8");
            result = gsonDef.fromJson(json, cls);
        }

        return result;
    }
}
