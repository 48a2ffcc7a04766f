/*
 * Forwards every received broadcast to the listener held in mListener and does nothing when none
 * is set; the context and intent are not examined.
 */
package com.pelvetor.recorder.transcribe.subscription.iap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver {
    /**
     * Listener that's called when this receiver gets a broadcast
     */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }

    private IabBroadcastListener mListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null != mListener) mListener.receivedBroadcast();
    }
}
