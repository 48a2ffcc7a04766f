package com.pelvetor.recorder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * Test audio: made with Debian's ffmpeg, or fed to AudioRecord at the pace of a microphone.
 */
public class Audio {

    /**
     * A mono 16 kHz tone of the given length, in the format of the file's extension.
     */
    public static File tone(File file, int seconds, String... extra) throws Exception {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-nostdin", "-v", "error", "-y",
                "-f", "lavfi", "-i", "sine=frequency=440:duration=" + seconds, "-ac", "1", "-ar", "16000", "-b:a", "32k"));
        cmd.addAll(Arrays.asList(extra));
        cmd.add(file.getPath());
        assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
        return file;
    }

    /**
     * MD5 of the decoded audio.
     */
    /** Waits as long as a microphone takes to deliver that many bytes of 16-bit mono samples. */
    public static void realTime(int bytes, int sampleRate) {
        try {
            Thread.sleep(bytes / 2 * 1000L / sampleRate);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String decodedMd5(File file) throws Exception {
        Process p = new ProcessBuilder("ffmpeg", "-nostdin", "-v", "error", "-i", file.getPath(), "-f", "md5", "-")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String md5 = new String(com.google.common.io.ByteStreams.toByteArray(p.getInputStream()), "UTF-8").trim();
        assertEquals(0, p.waitFor());
        return md5;
    }
}
