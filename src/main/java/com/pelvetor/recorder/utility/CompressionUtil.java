/*
 * Compresses with a default-level Deflater into zlib format and inflates it back; both directions
 * drain through a 4 KB buffer into a growing output stream.
 */
package com.pelvetor.recorder.utility;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * zlib compression of tag chunks.
 */
public class CompressionUtil {

    public static byte[] compressByteArray(byte[] in) throws IOException {
        Deflater deflater = new Deflater();
        deflater.setInput(in);
        // finish() marks the end of input; without it finished() never turns true and the loop
        // below would not end.
        deflater.finish();
        // Only a starting capacity: 1000 input bytes start at 516, and the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length / 2 + 16);
        byte[] buf = new byte[4096];
        while (!deflater.finished())
            out.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return out.toByteArray();
    }

    /**
     * Data that is not zlib-compressed throws a RuntimeException.
     */
    public static byte[] decompressByteArray(byte[] in) {
        Inflater inflater = new Inflater();
        inflater.setInput(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 4);
        byte[] buf = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                // Zero output while input or a dictionary is needed means the data ended early;
                // without this check the loop would spin forever.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                    throw new DataFormatException("Truncated data");
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            throw new RuntimeException(e);
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
