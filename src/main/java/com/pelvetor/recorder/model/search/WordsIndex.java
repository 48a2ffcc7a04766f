/*
 * Gives each distinct lowercased word a fixed position in an append-only list, keeps a hash map
 * from word to position for lookups, and finds the words that contain a substring. The magic is a
 * creation or reset timestamp that RecordMeta compares to tell whether its stored positions still
 * belong to this index.
 */
package com.pelvetor.recorder.model.search;

import com.pelvetor.recorder.utility.IO;
import com.zaxxer.sparsebits.SparseBitSet;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class WordsIndex implements Serializable {
    private ArrayList<String> mWords;
    private long mMagic;
    /**
     * Transient and rebuilt in restore, since only the word list and the magic are serialized.
     */
    private transient HashMap<String, Integer> mHash;
    private transient boolean mDirty;

    public WordsIndex() {
        mMagic = System.currentTimeMillis();
        mWords = new ArrayList<>();
        mHash = new HashMap<>();
        mDirty = false;
    }

    synchronized public int addIndex(String word) {
        word = word.toLowerCase(Locale.getDefault());
        Integer ii = mHash.get(word);
        if (ii != null)
            return ii;
        mWords.add(word);
        int i = mWords.size() - 1;
        mHash.put(word, i);
        mDirty = true;
        return i;
    }

    synchronized public SparseBitSet getPartialMatchSet(String query) {
        query = query.toLowerCase(Locale.getDefault());
        SparseBitSet res = new SparseBitSet();
        // A partial match scans every word, so its cost grows with the index; for example, the
        // query "cat" sets the bits of both "cat" and "concatenate".
        for (int i = 0; mWords.size() != i; i++) {
            String word = mWords.get(i);
            if (word.contains(query))
                res.set(i, true);
        }
        return res;
    }

    public long getMagic() {
        return mMagic;
    }

    public int size() {
        return mWords.size();
    }

    synchronized public boolean store(File file) {
        // A clean index skips writing and still reports success.
        if(!mDirty)
            return true;
        if(!IO.serialize(this, file))
            return false;
        mDirty = false;
        return true;
    }

    static public WordsIndex restore(File file) {
        WordsIndex index = IO.deserialize(WordsIndex.class, file);
        if(index == null)
            return null;
        index.mHash = new HashMap<>();
        for (int i = 0; index.mWords.size() != i; i++)
            index.mHash.put(index.mWords.get(i), i);
        index.mDirty = false;
        return index;
    }

    synchronized public void reset() {
        mDirty = false;
        mWords.clear();
        mHash.clear();
        mMagic = System.currentTimeMillis();
    }
}
