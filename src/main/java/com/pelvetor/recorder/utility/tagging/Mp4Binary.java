package com.pelvetor.recorder.utility.tagging;

import com.pelvetor.recorder.utility.Logger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.UUID;

/**
 * This class will handle the recording of the binary tag in an MP4 user atom
 */
class Mp4Binary {
    /**
     * Atom type for user atoms, which carry a 16-byte identifier right after the type.
     */
    private static String UserAtomTag = "uuid";
    private static UUID VSRCUUID = java.util.UUID.fromString("a998ad5c-760b-11e5-8bcf-feff819cdc9f");
    /**
     * Big-endian 16 bytes: most significant half first, then least; compared byte for byte with
     * the identifier in the file.
     */
    private static byte[] VSCR = Mp4Binary.asBytes(VSRCUUID);

    private static byte[] asBytes(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    /**
     * Reads through the MP4 file and returns a long[] with values as follows:
     *     long[0] = the offset into the file at the start of the user atom.
     *     long[1] = the size of the user atom.
     * Returns null if no such atom is found.
     */
    private static long[] findTag(RandomAccessFile raf) throws IOException {
        // Walks top-level atoms only, jumping from each atom start by its size; nested atoms are
        // never entered. The stream must start at offset 0.
        byte[] atomSizeBuf = new byte[4];
        byte[] atomTypeBuf = new byte[4];
        byte[] extendedAtomSizeBuf = new byte[8];
        long off = 0;

        while (off < raf.length()) {
            //read next 32-bit Atom Size. (it is actually unsigned)
            int bytesRead = raf.read(atomSizeBuf, 0, atomSizeBuf.length);
            if (bytesRead < atomSizeBuf.length) {
                throw new IOException("couldn't read atom length");
            }

            //convert the atom size to a long value (YMMV on some systems)
            BigInteger atomSizeBI = new BigInteger(1, atomSizeBuf);
            long atomSize = atomSizeBI.longValue();

            //read next 32-bit Atom Type.
            bytesRead = raf.read(atomTypeBuf, 0, atomTypeBuf.length);
            if (bytesRead != atomTypeBuf.length) {
                throw new IOException("Couldn't read atom type");
            }

            //convert the atom type to a string
            String atomType = new String(atomTypeBuf);

            //if we read an extended (64-bit) atom size then read then new value.
            if (atomSize == 0x0000000000000001L) {
                bytesRead = raf.read(extendedAtomSizeBuf, 0, extendedAtomSizeBuf.length);
                if (bytesRead != extendedAtomSizeBuf.length) {
                    throw new IOException("Couldn't read extended atom size");
                }
                BigInteger extendedSizeBI = new BigInteger(extendedAtomSizeBuf);
                atomSize = extendedSizeBI.longValue();
            }

            // Reading the identifier moves the file pointer, but the seek at the end of the loop
            // always returns to the next atom start.
            if (Mp4Binary.UserAtomTag.equals(atomType)) {
                byte[] uuid = new byte[Mp4Binary.VSCR.length];
                bytesRead = raf.read(uuid, 0, uuid.length);
                if (bytesRead != uuid.length) {
                    throw new IOException("Couldn't read user atom type");
                }

                if (Arrays.equals(Mp4Binary.VSCR, uuid)) {
                    return new long[]{ off, atomSize };
                }
            }

            // Size 0 means the atom runs to the end of the file.
            if (atomSize == 0x0000000000000000L) {
                off = raf.length();     // just move to the end of the file. We're done.
            }
            else {
                off += atomSize;
            }

            raf.seek(off);
        }

        return null;
    }

    /**
     * Returns false on an I/O error or when a tag exists before the end of the file.
     */
    public static boolean write(File file, byte[] tag) {
        boolean written = false;
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            long[] tagPos = Mp4Binary.findTag(raf);
            if (tagPos != null) {
                // An existing tag is replaced only when it is the last atom. Example: offset 1000,
                // size 34, file length 1034, so truncating to 1000 removes it.
                if (tagPos[0] + tagPos[1] == raf.length()) {
                    // our tag is at the end of the file. Just chop it off for simplicity sake.
                    raf.setLength(tagPos[0]);
                }
                else {
                    // an existing tag that isn't at the end of the file is left alone.
                    return false;
                }
            }

            // append to the end of the file.
            raf.seek(raf.length());

            Mp4Binary.appendTag(raf, tag);
            written = true;

        } catch (IOException error) {
            Logger.log("Mp4Binary.write", error);
        }

        return written;
    }

    private static void appendTag(RandomAccessFile raf, byte[] tag) throws IOException {
        // Size covers the 4-byte size, 4-byte type, 16-byte identifier and payload; a 10-byte tag
        // gives 16 + 8 + 10 = 34.
        int tag_size = Mp4Binary.VSCR.length + 8 + tag.length;

        byte[] sz = ByteBuffer.allocate(4).putInt(tag_size).array();
        raf.write(sz);
        raf.write(Mp4Binary.UserAtomTag.getBytes("ISO-8859-1"));
        raf.write(Mp4Binary.VSCR);
        raf.write(tag);
    }

    /**
     * Reads the tag from the Mp4 file.
     */
    public static byte[] read(File file) {
        byte[] tag = null;

        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            long[] tagPos = Mp4Binary.findTag(raf);
            if (tagPos == null) {
                return null;
            }
            // The payload starts after the 8-byte header and 16-byte identifier; its length is the
            // atom size minus 24, for example 34 - 24 = 10.
            raf.seek(tagPos[0] + 8 + Mp4Binary.VSCR.length);
            tag = new byte[(int) tagPos[1] - 8 - Mp4Binary.VSCR.length];
            // A short read returns null.
            if (tag.length == raf.read(tag)) {
                return tag;
            }
        } catch (IOException error) {
            Logger.log("Mp4Binary.write", error);
        }

        return null;
    }
}
