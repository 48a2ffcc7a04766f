package com.pelvetor.recorder.model.preferences;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.util.Arrays;

/**
 * Recording format picked in the settings, stored as "codec_rate_bitrate", for example
 * "aac_44100_64000". Mono 16-bit PCM is encoded to MP3 by LAME or to AAC in MPEG-4.
 */
public class RecordProfile {
    public static final String DEFAULT_NOTE = "aac_44100_64000";
    public static final String DEFAULT_CALL = "aac_16000_32000";

    /**
     * The rates offered for recording; LAME takes each of them.
     */
    private static final int[] sSampleRates = {8000, 11025, 12000, 16000, 22050, 24000, 32000, 44100, 48000};

    private final boolean mMp3;
    private final int mSampleRate;
    private final int mBitrate;

    private RecordProfile(boolean mp3, int sampleRate, int bitrate) {
        mMp3 = mp3;
        mSampleRate = sampleRate;
        mBitrate = bitrate;
    }

    /**
     * A null or malformed id gives the note default.
     */
    public static RecordProfile fromString(String id) {
        if (id != null) {
            String[] parts = id.split("_");
            if (parts.length == 3 && ("aac".equals(parts[0]) || "mp3".equals(parts[0]))) {
                try {
                    int rate = Integer.parseInt(parts[1]);
                    int bitrate = Integer.parseInt(parts[2]);
                    if (rate > 0 && bitrate > 0)
                        return new RecordProfile("mp3".equals(parts[0]), rate, bitrate);
                } catch (NumberFormatException e) {
                    // falls through to the default
                }
            }
        }
        return fromString(DEFAULT_NOTE);
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    /**
     * With the dot, as a file suffix.
     */
    public String getExt() {
        return mMp3 ? ".mp3" : ".m4a";
    }

    /**
     * "audio/mp3" selects the LAME encoder.
     */
    public String getMime() {
        return mMp3 ? "audio/mp3" : "audio/mp4a-latm";
    }

    /**
     * In bit/s.
     */
    public int getBitrate() {
        return mBitrate;
    }

    public MediaFormat getMediaFormat() {
        MediaFormat format = MediaFormat.createAudioFormat(getMime(), mSampleRate, 1);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitrate);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        return format;
    }

    /**
     * One of the offered rates, and the device can record mono 16-bit PCM at it.
     */
    public static boolean isValidSampleRate(int rate) {
        return Arrays.binarySearch(sSampleRates, rate) >= 0
                && AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) > 0;
    }
}
