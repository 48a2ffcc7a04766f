package com.pelvetor.recorder.events;

/**
 * Headset built in media toggle button was pressed.
 */
public class HeadsetPlayPressed {
    /**
     * Carries no data; the event type alone is the signal.
     */
    @SuppressWarnings("UnusedParameters")
    public HeadsetPlayPressed() {

    }
}
