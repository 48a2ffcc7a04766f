package com.pelvetor.recorder.model;

/**
 * Transcription of a recording.
 * An entry of transcription info:
 *  - start, end: give the position in the audio stream that this entry refers to.
 *  - variants: the list of the transcription variants.
 */
public class Transcription {
    public static class Entry {
        /**
         * start and end are positions in the audio stream.
         */
        public long start;
        public long end;
        public String[] variants;

        public Entry(long start, long end, String[] vars) {
            this.start = start;
            this.end = end;
            variants = vars;
        }
    }
    public Entry[] entries;

    public static class Line {
        public long start;
        public long end;
        /**
         * The speaker index for this span.
         */
        public int speaker;

        public Line() {}

        public Line(long start, long end, int speaker) {
            this.start = start;
            this.end = end;
            this.speaker = speaker;
        }
    }
    public Line[] lines;

    // true if only a part of the recording was transcribed
    public boolean isPartial;
    public Integer matchedSpeakerIdx;

    public TranscriptDisplayMode viewMode;
    public static enum TranscriptDisplayMode {
        flow, dia;

        /**
         * Any unknown or null string falls back to flow.
         */
        public static TranscriptDisplayMode fromString(String str) {
            return "flow".equals(str) ? flow
                 : "dia".equals(str) ? dia
                 : flow;
        }
    }
}
