/*
 * Stand-in for Google Play services' GCM TaskParams (com.google.android.gms.gcm): the tag and
 * extras of the task that GcmTaskService.onRunTask runs.
 */
package com.google.android.gms.gcm;

import android.os.Bundle;

public class TaskParams {
    private final String mTag;
    private final Bundle mExtras;

    public TaskParams(String tag, Bundle extras) {
        mTag = tag;
        mExtras = extras;
    }

    public String getTag() {
        return mTag;
    }

    public Bundle getExtras() {
        return mExtras;
    }
}
