/*
 * Event holding a reference to a RecordsAdapter folder, kept privately with no accessor.
 */
package com.pelvetor.recorder.events;

import com.pelvetor.recorder.views.RecordsAdapter;

public class ListFilterChanged {

    @SuppressWarnings("unused")
    private final RecordsAdapter.IFolder source;

    public ListFilterChanged(RecordsAdapter.IFolder _source) {
        source = _source;
    }
}
