/*
 * Event with no data; only its type carries meaning to subscribers.
 */
package com.pelvetor.recorder.events;

public class SearchFilterStateChanged {

    @SuppressWarnings("unused")
    public SearchFilterStateChanged() {

    }
}
