/*
 * Stand-in for Google Play services' GCM Network Manager Task (com.google.android.gms.gcm):
 * the service, tag and extras of a run that GcmNetworkManager in stubs/ schedules.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public abstract class Task {
    public static final int NETWORK_STATE_CONNECTED = 0;

    private final String mServiceName;
    private final String mTag;
    private final Bundle mExtras;
    private final boolean mPersisted;
    private final boolean mUpdateCurrent;
    private final boolean mRequiresCharging;

    protected Task(Builder<?> builder) {
        mServiceName = builder.mServiceName;
        mTag = builder.mTag;
        mExtras = builder.mExtras;
        mPersisted = builder.mPersisted;
        mUpdateCurrent = builder.mUpdateCurrent;
        mRequiresCharging = builder.mRequiresCharging;
    }

    public String getServiceName() {
        return mServiceName;
    }

    public String getTag() {
        return mTag;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public boolean isPersisted() {
        return mPersisted;
    }

    public boolean isUpdateCurrent() {
        return mUpdateCurrent;
    }

    public boolean getRequiresCharging() {
        return mRequiresCharging;
    }

    /**
     * Typed by the concrete builder, so each setter returns it and the calls chain into its own
     * setters and build().
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        String mServiceName;
        String mTag;
        Bundle mExtras;
        boolean mPersisted;
        boolean mUpdateCurrent;
        boolean mRequiresCharging;

        public B setService(Class<? extends GcmTaskService> service) {
            mServiceName = service.getName();
            return (B) this;
        }

        public B setTag(String tag) {
            mTag = tag;
            return (B) this;
        }

        public B setExtras(Bundle extras) {
            mExtras = extras;
            return (B) this;
        }

        /** A persisted task survives the process and is re-armed by the next process. */
        public B setPersisted(boolean persisted) {
            mPersisted = persisted;
            return (B) this;
        }

        public B setUpdateCurrent(boolean updateCurrent) {
            mUpdateCurrent = updateCurrent;
            return (B) this;
        }

        /** Not enforced: the services check the network themselves before they work. */
        public B setRequiredNetwork(int state) {
            return (B) this;
        }

        /** A due run of such a task waits until the device is plugged in. */
        public B setRequiresCharging(boolean charging) {
            mRequiresCharging = charging;
            return (B) this;
        }

        public abstract Task build();
    }
}
