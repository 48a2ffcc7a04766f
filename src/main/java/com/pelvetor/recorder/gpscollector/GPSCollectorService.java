/*
 * Records one phone call's number, direction, time span and location fixes into a single
 * CallGPSEntry. Start intents can supply the number, the direction and a flag that begins
 * collecting. A call-state listener, registered on the first start command, supplies the same
 * values. For number and direction, the first value seen wins. Going off-hook starts location
 * tracking, and going idle stops the service. onDestroy unsubscribes, stops the tracker, hands the
 * entry to the app's GPS collector storage if collecting had started, and then nulls the entry so
 * that late callbacks do nothing.
 */
package com.pelvetor.recorder.gpscollector;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.recorder.CallRecordService;
import com.pelvetor.recorder.utility.LocationTracker;
import com.pelvetor.recorder.utility.Logger;

import java.util.Date;

/**
 * The service collects the number, direction and location data of a call.
 * On destruction the entry is stored in the GPS collector storage accessible via the App instance.
 */
public class GPSCollectorService extends Service implements LocationTracker.IListener {
    /**
     * One entry per service instance. onDestroy sets it to null, which is why every callback
     * checks for null before touching it.
     */
    private CallGPSEntry mEntry = new CallGPSEntry();
    /**
     * Created lazily in onStartCommand, so repeated start commands register only one listener with
     * the TelephonyManager.
     */
    public PhoneListener mCallListener;
    private LocationTracker mGPSTracker;

    /**
     * The service cannot be bound; returning null means clients can only reach it through start
     * intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Keeps the first direction seen. When a call rings, CallIncoming is set; when it is answered,
     * off-hook calls onDirection(CallOutgoing), which is ignored, so the call stays incoming.
     */
    private void onDirection(Record.Source dir) {
        if (mEntry != null) {
            if (mEntry.direction == null)
                mEntry.direction = dir;
        }
    }

    /**
     * Same first-wins rule as direction. A later number from the listener, including a null one,
     * never replaces a number that came from the intent.
     */
    private void onNumber(String number) {

        if (mEntry != null) {
            Logger.d("GPSCollectorService onNumber " + number);
            if (mEntry.number == null)
                mEntry.number = number;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The tracker is only created here. Positions arrive only after startCollecting calls
        // start on it.
        mGPSTracker = new LocationTracker(GPSCollectorService.this, this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.d("GPSCollectorService.onStartCommand");

        // The intent is null when the system recreates this sticky service. The extras are then
        // skipped, but the call listener below is still registered.
        if (intent != null) {
            if (intent.hasExtra(CallRecordService.sCALL_NUMBER)) {
                String number = intent.getStringExtra(CallRecordService.sCALL_NUMBER);
                onNumber(number);
            }
            if (intent.hasExtra(CallRecordService.sCALL_DIRECTION)) {
                String direction = intent.getStringExtra(CallRecordService.sCALL_DIRECTION);
                // The direction string is matched against the enum constants' toString. Any other
                // value is logged and leaves the direction unset.
                if (Record.Source.CallIncoming.toString().equals(direction))
                    onDirection(Record.Source.CallIncoming);
                else if (Record.Source.CallOutgoing.toString().equals(direction))
                    onDirection(Record.Source.CallOutgoing);
                else
                    Logger.e("Wrong sCALL_DIRECTION in GPSCollectorService: " + direction);
            }
            // Collecting starts only when the flag is present and true. A missing extra falls back
            // to false.
            if (intent.hasExtra(CallRecordService.sCAN_START) && intent.getBooleanExtra(CallRecordService.sCAN_START, false))
                startCollecting();
        }

        if (mCallListener == null) {
            mCallListener = new PhoneListener();
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // START_STICKY lets the system recreate the service after it is killed, which is the
        // null-intent case handled above.
        return START_STICKY;
    }

    /**
     * Every call resets the start time and clears the fixes. A second off-hook, or a start flag
     * arriving after off-hook, therefore drops earlier positions. A non-null start is what makes
     * the entry storable.
     */
    private void startCollecting() {
        Logger.d("GPSCollectorService startCollecting");
        mEntry.start = new Date();
        mEntry.locations.clear();
        mGPSTracker.start();
    }

    @Override
    public void onDestroy() {
        Logger.d("GPSCollectorService.onDestroy");
        if (mCallListener != null) {
            // The flag is set before unregistering. A callback that is still delivered therefore
            // cannot call stopSelf or startCollecting on a service being destroyed.
            mCallListener.isUnsubscribed = true;
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
            mCallListener = null;
        }
        if (mGPSTracker != null) {
            mGPSTracker.stop();
            mGPSTracker = null;
        }
        // Must run before mEntry is nulled. After that, positionUpdated and the direction and
        // number setters become no-ops.
        storeData();
        mEntry = null;
        super.onDestroy();
    }

    private void storeData() {
        // Entries whose collecting never started are dropped, for example an incoming call that
        // only rang and was missed. The end time is stamped at store time.
        if (mEntry != null && mEntry.start != null) {
            mEntry.end = new Date();
            App.get().getGPSCollector().add(mEntry);
        }
    }

    private void stopCollecting() {
        // Stopping the service is the whole stop path. onDestroy then stops the tracker and stores
        // the entry.
        stopSelf();
    }

    private class PhoneListener extends PhoneStateListener {
        public boolean isUnsubscribed = false;

        @Override
        public void onCallStateChanged(int state, String number) {
            // Drops events that arrive after onDestroy has unsubscribed.
            if (isUnsubscribed)
                return;
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE: // the call has ended or was missed
                    Logger.d("GPSCollectorService CALL_STATE_IDLE");
                    stopCollecting();
                    break;
                // Off-hook covers both an answered incoming call and a dialed outgoing call.
                // CallOutgoing applies only when ringing has not already set the direction.
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.d("GPSCollectorService CALL_STATE_OFFHOOK");
                    startCollecting();
                    onDirection(Record.Source.CallOutgoing); // only applied if no direction is known yet
                    onNumber(number);
                    break;
                case TelephonyManager.CALL_STATE_RINGING:  // an incoming call is received
                    Logger.d("GPSCollectorService CALL_STATE_RINGING");
                    onNumber(number);
                    onDirection(Record.Source.CallIncoming);
                    break;
            }
        }
    }

    /**
     * Provider changes need no action here; the tracker keeps delivering positions.
     */
    @Override
    public void locationProviderUpdated() {

    }

    @Override
    public void positionUpdated(Location location) {
        Logger.d("GPSCollectorService positionUpdated");
        // Fixes that arrive after destruction are ignored.
        if (mEntry != null) {
            Logger.d("GPSCollectorService position added");
            Record.GPSLocation loc = wrapLocation(location);
            mEntry.locations.add(loc);
        }
    }

    public static Record.GPSLocation wrapLocation(Location location) {
        Record.GPSLocation loc = new Record.GPSLocation();
        loc.Latitude = location.getLatitude();
        loc.Longitude = location.getLongitude();
        loc.Accuracy = location.getAccuracy();
        // The time is when the fix was wrapped, not the fix's own timestamp from Location.
        loc.Time = new Date();
        return loc;
    }
}
