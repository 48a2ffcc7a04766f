/*
 * Cuts an MP3 to its first part by copying a byte range proportional to the wanted time. trim
 * scales the audio frame span by the duration that mp3agic parses. trimRough scales the whole file
 * instead, against a caller-supplied duration. Both pass the range to copy, which overwrites the
 * output file.
 */
package com.pelvetor.recorder.utility.trim;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

class TrimmerMp3
{
    public static boolean trim(File filename, File outfile, long endTime) throws IOException
    {
        try{
            boolean res = false;
            Mp3File file = new Mp3File(filename.toString(), true);
            long allTime = file.getLengthInMilliseconds();
            // An end time past the parsed length leaves res false, so Trimmer falls back to
            // trimRough.
            if ( allTime >= endTime )
            {
                // Begins at the first audio frame: a Xing frame would keep the whole file's length.
                int filePos = file.getStartOffset();
                if ( filePos >= 0 )
                {
                    int endOffset = file.getEndOffset();
                    if ( endOffset >= filePos )
                    {
                        // E.g. start 1000, end 101000, allTime 100000, endTime 25000 gives
                        // 100000*25000/100000+1000 = 26000.
                        endOffset = (int)((endOffset - filePos) * endTime / allTime + filePos);
                        res = copy(filename, outfile, filePos, endOffset);
                    }
                }
            }

            return res;
        } catch ( UnsupportedTagException | InvalidDataException e ) {
            e.printStackTrace();
            // Tag or frame parse errors surface as IOException, so Trimmer never reaches trimRough
            // for them.
            throw new IOException("Failed to trim file " + filename.toString());
        }
    }

    public static boolean trimRough(File in_file, File out_file, long timeEndMSec, long suggestedLengthMSec)
    {
        boolean res = false;
        try
        {
            Mp3File file = new Mp3File(in_file.toString(), true);
            int filePos = file.getStartOffset();
            if ( filePos >= 0 )
            {
                // The span runs to the file's last byte, so any bytes after the final frame count
                // as audio here.
                int endOffset = (int)in_file.length() - 1;
                // E.g. start 1000, file length 101001, timeEnd 30000, suggested 60000:
                // 100000*30000/60000+1000 = 51000.
                endOffset = (int)((endOffset - filePos) * timeEndMSec / suggestedLengthMSec + filePos);
                res = copy(in_file, out_file, filePos, endOffset);
            }
        }
        catch (IOException | UnsupportedTagException | InvalidDataException e) {
            // Errors end in false; an end beyond the file makes copy throw, which also lands here.
            e.printStackTrace();
        }
        return res;
    }

    private static boolean copy(File filename, File outfile, int filePos, int endOffset) throws IOException
    {
        int sz = 1024 * 64;
        byte[] buf = new byte[sz];
        try (RandomAccessFile in = new RandomAccessFile(filename, "r"))
        {
            try (RandomAccessFile out = new RandomAccessFile(outfile, "rw"))
            {
                // Truncates first so a longer previous output file leaves no trailing bytes.
                out.setLength(0);
                in.seek(filePos);
                for (;;){
                    int rsz = in.read(buf, 0, sz);
                    // Reaching end of file before endOffset throws, leaving the output partly
                    // written.
                    if ( rsz < 0 )
                        throw new IOException("Failed to copy " + filename.getName() + " from " + filePos + " to " + endOffset) ;
                    if (filePos + rsz > endOffset )
                    {
                        // endOffset is inclusive
                        rsz = endOffset - filePos+1;
                        out.write(buf, 0, rsz);
                        break;
                    }
                    out.write(buf, 0, rsz);
                    filePos += rsz;
                }
            }
        }
        return true;
    }
}
