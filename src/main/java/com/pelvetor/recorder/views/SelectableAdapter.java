/*
 * Base list adapter that keeps a selection-mode flag and a hash set of selected items, compared by
 * equals and hashCode. Switching the mode empties the selection and refreshes the list, while the
 * other selection calls change only the set.
 */
package com.pelvetor.recorder.views;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Base adapter that keeps track of a selection mode and a set of selected items
 */
public abstract class SelectableAdapter<T> extends BaseAdapter {

    private boolean mSelectionMode = false;
    private HashSet<T> mSelected = new HashSet<>();

    public void setSelectionMode(boolean selectionMode) {
        mSelectionMode = selectionMode;
        mSelected.clear();
        notifyDataSetChanged();
    }

    public boolean getSelectionMode() {
        return mSelectionMode;
    }

    public boolean getIsSelected(T item) { return mSelected.contains(item); }

    public void select(List<T> list) {
        mSelected.addAll(list);
    }

    /**
     * Returns whether the item is selected after the call. The item is removed if present, which
     * yields false because the contains check guarantees the removal succeeds; otherwise it is
     * added and true is returned.
     */
    public boolean toggleSelect(T item) {
        boolean result;

        if (mSelected.contains(item)) {
            result = !mSelected.remove(item);
        } else {
            mSelected.add(item);
            result = true;
        }

        return result;
    }

    public void clearSelection() { mSelected.clear(); }

    /**
     * Returns the live set, so callers' changes affect the adapter; getSelectedCopy gives a
     * separate snapshot.
     */
    public HashSet<T> getSelected() { return mSelected; }

    public Collection<T> getSelectedCopy() { return new ArrayList<>(mSelected); }

    public boolean isSelectionEmpty() { return mSelected.isEmpty(); }
}
