/*
 * Stand-in for Google Play services' GCM PeriodicTask (com.google.android.gms.gcm): a task that
 * runs at the end of every period, the first time one period after scheduling.
 */
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    private final long mPeriod;

    private PeriodicTask(Builder builder) {
        super(builder);
        mPeriod = builder.mPeriod;
    }

    /** Seconds between runs. */
    public long getPeriod() {
        return mPeriod;
    }

    public static class Builder extends Task.Builder<Builder> {
        private long mPeriod;

        public Builder setPeriod(long periodSec) {
            mPeriod = periodSec;
            return this;
        }

        /** Not used: runs come at the end of each period. */
        public Builder setFlex(long flexSec) {
            return this;
        }

        @Override
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
