/*
 * Picks a trimmer by the input file's lower-cased extension to keep audio up to timeMSec. MP4, M4A
 * and 3GP go to the MP4 trimmer, MP3 tries an exact trim then a rough one, and any other extension
 * returns false.
 */
package com.pelvetor.recorder.utility.trim;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

public class Trimmer
{
    public static boolean trim(File in_file, File out_file, long timeMSec, long suggestedLengthMSec) throws IOException
    {
        String in_name = in_file.getName().toLowerCase(Locale.getDefault());
        if (in_name.endsWith(".mp4") || in_name.endsWith(".m4a") || in_name.endsWith(".3gp"))
            return TrimmerMp4.trim(in_file, out_file, timeMSec);
        else if (in_name.endsWith(".mp3"))
            return TrimmerMp3.trim(in_file, out_file, timeMSec) || TrimmerMp3.trimRough(in_file, out_file, timeMSec, suggestedLengthMSec);
        return false;
    }
}
