/*
 * Stand-in for Google Play services' GCM OneoffTask (com.google.android.gms.gcm): a task that
 * runs once, at the start of its execution window.
 */
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    private final long mWindowStart;

    private OneoffTask(Builder builder) {
        super(builder);
        mWindowStart = builder.mWindowStart;
    }

    /** Seconds after scheduling when the task runs. */
    public long getWindowStart() {
        return mWindowStart;
    }

    public static class Builder extends Task.Builder<Builder> {
        private long mWindowStart;

        /** The task runs windowStartSec after scheduling; the end of the window is not used. */
        public Builder setExecutionWindow(long windowStartSec, long windowEndSec) {
            mWindowStart = windowStartSec;
            return this;
        }

        @Override
        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
