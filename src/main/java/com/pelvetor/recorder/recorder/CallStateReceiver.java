package com.pelvetor.recorder.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.google.common.base.Strings;
import com.pelvetor.recorder.gpscollector.GPSCollectorService;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.utility.Logger;

/**
 * Starts call recording (and GPS collection for calls recorded by other apps) from the phone-state
 * and outgoing-call broadcasts. A receiver instance lives for one broadcast only, so the state of
 * the current call is kept in static fields until the phone goes idle.
 */
public class CallStateReceiver extends BroadcastReceiver {
    private static String sNumber;
    private static String sDirection;
    private static boolean sRecordStarted;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Preferences prefs = new Preferences(context);

        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(action)) {
            sNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            sDirection = Record.Source.CallOutgoing.toString();
            if (prefs.getRecordCalls()) {
                startCallRecording(context);
            }
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            Logger.d("CallStateReceiver: " + state);

            if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // The broadcast may come twice (with and without the number): keep a known one.
                if (null != number) {
                    sNumber = number;
                }
                if (null == sDirection) {
                    sDirection = Record.Source.CallIncoming.toString();
                }
                if (prefs.getRecordCalls()) {
                    startCallRecording(context);
                }
            } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                // Off-hook without ringing first is a call we placed.
                if (null == sDirection) {
                    sDirection = Record.Source.CallOutgoing.toString();
                }
                if (prefs.getRecordCalls() && !sRecordStarted) {
                    startCallRecording(context);
                }
                if (prefs.getGPSTagging() && !Strings.isNullOrEmpty(prefs.getImportDirectory())) {
                    context.startService(fillCall(new Intent(context, GPSCollectorService.class))
                            .putExtra(CallRecordService.sCAN_START, true));
                }
            } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                // Saves a running recording and ends a service left by a missed call.
                context.stopService(new Intent(context, CallRecordService.class));
                sNumber = null;
                sDirection = null;
                sRecordStarted = false;
            }
        }
    }

    private static void startCallRecording(Context context) {
        context.startService(fillCall(new Intent(context, CallRecordService.class)));
        sRecordStarted = true;
    }

    private static Intent fillCall(Intent intent) {
        if (null != sNumber) {
            intent.putExtra(CallRecordService.sCALL_NUMBER, sNumber);
        }
        return intent.putExtra(CallRecordService.sCALL_DIRECTION, sDirection);
    }
}
