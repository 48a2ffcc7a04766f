/*
 * Search metadata for one record: the set of word positions, in a shared WordsIndex, of the words
 * that occur in the record's title, note and transcription variants. The set is rebuilt only when
 * the index's magic stamp or the record's modified time differs from the stored values, so a reset
 * index or an edited record forces a rebuild. Identity, ordering and hashing all use the record
 * UUID alone, so two metas for the same record are equal whatever their bits.
 */
package com.pelvetor.recorder.model.search;

import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;
import com.zaxxer.sparsebits.SparseBitSet;

import java.io.Serializable;
import java.util.UUID;

class RecordMeta implements Serializable, Comparable<RecordMeta> {
    private UUID mRecordUUID;
    private long mIndexMagic;
    private long mRecordModifiedDate;
    /**
     * Bit i set means the word at position i of the index occurs in the record; the field is
     * volatile so that a set swapped in by update is visible to readers on other threads.
     */
    private volatile SparseBitSet mTranscribeBits;

    public RecordMeta(UUID rec) {
        this.mTranscribeBits = new SparseBitSet();
        this.mRecordUUID = rec;
    }

    public UUID getUUID() {
        return mRecordUUID;
    }

    public SparseBitSet getTranscribeSet() {
        return mTranscribeBits;
    }

    public static RecordMeta build(Record rec, WordsIndex index) {
        RecordMeta meta = new RecordMeta(rec.getUUID());

        meta.mIndexMagic = index.getMagic();
        // Records read from tags without dates have no modified time; it counts as 0.
        meta.mRecordModifiedDate = rec.getModifiedDate() == null ? 0 : rec.getModifiedDate().getTime();
        meta.mTranscribeBits = getSparseBitSet(rec, index);

        return meta;
    }

    public boolean update(Record rec, WordsIndex index) {
        long indexMagic = index.getMagic();

        long modified = rec.getModifiedDate() == null ? 0 : rec.getModifiedDate().getTime();
        // Example: after an index reset (new magic) with the record unchanged, this test fails and
        // the bits are rebuilt, since the old positions no longer match the index's words.
        if(mIndexMagic == indexMagic && modified == mRecordModifiedDate)
            return false;

        mIndexMagic = indexMagic;
        mRecordModifiedDate = modified;
        mTranscribeBits = getSparseBitSet(rec, index);

        return true;
    }

    /**
     * addIndex appends any unseen word to the index, so building a set can grow the index as a
     * side effect.
     */
    private static SparseBitSet getSparseBitSet(Record rec, WordsIndex index) {
        SparseBitSet bits = new SparseBitSet();

        String s = rec.getTitle();
        if (!Strings.isNullOrEmpty(s))
            addWords(index, TextSearch.getSplit(s), bits);

        s = rec.getNote();
        if (!Strings.isNullOrEmpty(s))
            addWords(index, TextSearch.getSplit(s), bits);

        Transcription transcription = rec.getTranscriptionDirect();
        if (transcription != null)
            fillTranscription(index, transcription, bits);
        return bits;
    }

    private static void addWords(WordsIndex index, String[] words, SparseBitSet bits) {
        for (String word : words) {
            int i = index.addIndex(word);
            bits.set(i, true);
        }
    }

    private static void fillTranscription(WordsIndex index, Transcription transcription, SparseBitSet bits) {
        for(Transcription.Entry e : transcription.entries) {
            if (e.variants == null)
                continue;
            if (e.variants.length == 0)
                continue;
            // Variants are lowercased and de-duplicated first, and null or empty ones are dropped,
            // before they are indexed.
            String[] v = TextSearch.unique(e.variants);
            addWords(index, v, bits);
        }
    }

    @Override
    public int compareTo(RecordMeta another) {
        return mRecordUUID.compareTo(another.mRecordUUID);

    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof RecordMeta))
            return false;
        return mRecordUUID.equals(((RecordMeta) o).mRecordUUID);
    }

    @Override
    public int hashCode() {
        return mRecordUUID.hashCode();
    }

}
