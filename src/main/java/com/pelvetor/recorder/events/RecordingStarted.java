/*
 * Event with an optional screen point for an animation; it stays null unless a point is supplied.
 */
package com.pelvetor.recorder.events;

import android.graphics.PointF;

public class RecordingStarted {

    /**
     * Not final, so a holder of the event can replace the point after construction.
     */
    public PointF animPos;

    @SuppressWarnings("unused")
    public RecordingStarted() {
        animPos = null;
    }

    public RecordingStarted(PointF pos) {
        animPos = pos;
    }
}
