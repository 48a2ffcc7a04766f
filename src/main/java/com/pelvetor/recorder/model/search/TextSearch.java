/*
 * Runs a word search over recordings using a shared WordsIndex of words and a map from record UUID
 * to RecordMeta, both cached in two files in the given directory. find first brings the metas for
 * the searched records up to date. It then turns each query term into the set of indexed words
 * that contain it, and keeps the records whose bits meet every such set. A dirty flag gathers
 * changes from removals, updates and new metas, and store writes both files only while that flag
 * is set.
 */
package com.pelvetor.recorder.model.search;

import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.utility.IO;
import com.pelvetor.recorder.utility.UI;
import com.zaxxer.sparsebits.SparseBitSet;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class TextSearch {
    private final File mDir;
    private WordsIndex mIndex;
    private HashMap<UUID, RecordMeta> mMetas;
    private volatile boolean mDirty;
    private final File mMetasFile;
    private final File mIndexFile;
    private static final String sMetaFile = "search_meta.bin";
    private static final String sIndexFile = "search_index.bin";

    public TextSearch(java.io.File dir) {
        mIndex = new WordsIndex();
        mMetas = new HashMap<>();
        mDirty = false;
        mDir = dir;
        mMetasFile = new File(mDir, sMetaFile);
        mIndexFile = new File(mDir, sIndexFile);
        restore();
    }

    synchronized public void remove(Collection<Record> recs) {
        int old = mMetas.size();
        for (Record r: recs)
            mMetas.remove(r.getUUID());
        // Marked dirty only if some record was actually removed; earlier unsaved changes stay
        // dirty.
        mDirty |= old != mMetas.size();
        store();
    }

    synchronized public void remove(Record rec) {
        mDirty |= mMetas.remove(rec.getUUID()) != null;
        store();
    }

    synchronized private RecordMeta getRecordMeta(UUID recid) {
        return mMetas.get(recid);
    }

    /**
     * Record ids are collected outside the lock; only the pruning of metas whose record is not in
     * the list runs synchronized.
     */
    public void update(List<Record> current) {
        HashSet<UUID> ids = new HashSet<>();
        for (Record r : current)
            ids.add(r.getUUID());
        synchronized (this) {
            int old = mMetas.size();

            Iterator<UUID> ji = mMetas.keySet().iterator();
            while (ji.hasNext()) {
                UUID k = ji.next();
                if (!ids.contains(k))
                    ji.remove();
            }
            mDirty |= old != mMetas.size();
        }
        store();
    }

    synchronized private RecordMeta update(Record r) {
        UUID recid = r.getUUID();
        RecordMeta m = mMetas.get(recid);
        if (m != null) {
            if (m.update(r, mIndex))
                mDirty = true;
            return m;
        } else {
            m = RecordMeta.build(r, mIndex);
            if (m == null)
                return null;
            mMetas.put(recid, m);
            mDirty = true;
            return m;
        }
    }

    /**
     * Each record's meta is refreshed or built under the lock one at a time, and store then writes
     * once at the end if anything changed.
     */
    private void updateIndex(Collection<Record> recs) {
        for (Record r : recs)
            update(r);
        store();
    }

    /**
     * If the index file cannot be read, the metas file is deleted too, because the metas' bits are
     * positions in that index; a readable index with an unreadable metas file keeps the index and
     * starts with an empty map.
     */
    private boolean restore() {
        mDirty = false;
        WordsIndex index = WordsIndex.restore(mIndexFile);
        if(index == null) {
            mMetasFile.delete();
            return false;
        }

        mIndex = index;
        HashMap<UUID, RecordMeta> m = IO.deserialize(HashMap.class, mMetasFile);
        if(m == null)
            return false;

        mMetas = m;
        return true;
    }

    synchronized private void store() {
        if (!mDirty)
            return;

        // Metas are written before the index; if the index write fails, the metas file is deleted
        // so that a later restore starts with empty metas rather than ones built against a
        // different index. mDirty stays set after any failure, so the next store tries again.
        if(!IO.serialize(mMetas, mMetasFile))
            return;
        if(!mIndex.store(mIndexFile)) {
            mMetasFile.delete();
            return;
        }
        mDirty = false;
    }

    static public String[] getSplit(String sentence) {
        // Example: "Hello  hello World" splits on runs of whitespace and yields the two words
        // hello and world, in no set order.
        return unique(sentence.split("\\s+"));
    }

    static public String[] unique(String[] words) {
        HashSet<String> set = new HashSet<>();

        for (String w : words) {
            if(Strings.isNullOrEmpty(w))
                continue;
            w = w.toLowerCase(Locale.getDefault());
            set.add(w);
        }
        return set.toArray(new String[set.size()]);
    }

    public List<Record> find(Collection<Record> docs, String... words) {
        List<Record> res = new ArrayList<>();

        if (docs.isEmpty())
            return res;

        String[] s = unique(words);
        if (s.length == 0)
            return res;

        // Updating first means the metas used below match the given records, and any new words
        // from those records are in the index before matching.
        updateIndex(docs);

        SparseBitSet queries[] = new SparseBitSet[s.length];

        for (int i = 0; s.length != i; i++) {
            SparseBitSet query = mIndex.getPartialMatchSet(s[i]);
            // Every term must match, so a term found in no indexed word ends the search with no
            // results.
            if (query.isEmpty()) {
                res = new ArrayList<>();
                return res;
            }
            queries[i] = query;
        }

nextdoc:
        for (Record rec : docs) {
            RecordMeta meta = getRecordMeta(rec.getUUID());
            if (meta == null)
                continue;
            for (SparseBitSet query : queries) {
                if (!isMatching(query, meta))
                    continue nextdoc;
            }
            res.add(rec);
        }
        return res;
    }

    private static boolean isMatching(final SparseBitSet query, final RecordMeta meta) {
        // The query set is cloned because and() changes its receiver, and the same query set is
        // reused for every document.
        SparseBitSet test = query.clone();
        final SparseBitSet tdoc = meta.getTranscribeSet();
        test.and(tdoc);
        return !test.isEmpty();
    }

    public String getStats() {
        StringBuilder res = new StringBuilder();

        synchronized (this) {
            res.append("Meta count ").append(mMetas.size()).append("\n");
            res.append("Index size ").append(mIndex.size()).append("\n");
        }

        res.append("Meta cache: ").append(mMetasFile.exists() ? UI.formatSize(mMetasFile.length()) : "missing").append("\n");
        res.append("Index cache: ").append(mIndexFile.exists() ? UI.formatSize(mIndexFile.length()) : "missing").append("\n");

        return res.toString();
    }

    synchronized public void reset() {
        mMetasFile.delete();
        mIndexFile.delete();
        // Clearing the index also stamps it with a new magic; mDirty is not touched here, so
        // nothing is written again until a later change sets it.
        mIndex.reset();
        mMetas.clear();
    }
}
