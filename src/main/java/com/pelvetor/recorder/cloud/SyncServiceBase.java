/*
 * Runs a sync pass when the GCM network manager fires a scheduled task, but only if the
 * battery-saving, Wi-Fi-only and connectivity checks pass. start() holds a partial wake lock and
 * shows notification controls, runs the subclass's prepare() and then process() on the task
 * thread, and releases both in onComplete(). Pause and stop requests arrive as notification
 * commands through onStartCommand, and they only set flags. Subclasses poll those flags through
 * handleNotificationFlow() between units of work. The static reschedule() replaces the periodic
 * task registered for a service.
 */
package com.pelvetor.recorder.cloud;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.importing.LongTaskService;
import com.pelvetor.recorder.importing.ProgressTask;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.recorder.CallRecordService;
import com.pelvetor.recorder.recorder.VoiceRecordService;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;
import com.pelvetor.recorder.utility.UI;
import com.pelvetor.recorder.views.NotificationControls;

import lombok.val;

public abstract class SyncServiceBase extends GcmTaskService implements NotificationControls.INotificationOwner {
    /**
     * Volatile because start() sets and clears it on the task thread while another onRunTask call
     * may read it.
     */
    protected volatile boolean mIsRunning;
    private volatile boolean mIsTerminated;
    private volatile boolean mIsPaused;
    private Preferences mPrefs;
    private PowerManager.WakeLock mWakeLock;
    private NotificationControls mNControls;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents that NotificationControls recognises as its own commands are consumed here and
        // return START_NOT_STICKY, while all others go to GcmTaskService, which dispatches
        // scheduled tasks.
        return NotificationControls.handleCommand(intent, this)
                ? START_NOT_STICKY : super.onStartCommand(intent, flags, startId);
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        val p = getPrefs();
        val bat = p.getBatterySaving();
        // The battery check applies only with the lvl30 setting, and an unknown or zero level does
        // not block the run. Example: a level of 25 reschedules, while 30 or a null reading
        // proceeds.
        if (Preferences.BaterySaving.lvl30 == bat) {
            val lvl = OS.getBatteryLevel(this);
            if (lvl != null && lvl > 0 && lvl < 30) return GcmNetworkManager.RESULT_RESCHEDULE;
        }
        if (p.getWiFiOnly() && !OS.isWiFi(this)) return GcmNetworkManager.RESULT_RESCHEDULE;
        // The probe URL comes from the subclass override of getServiceURL.
        if (!OS.hasActiveInternetConnection(this, getServiceURL())) return GcmNetworkManager.RESULT_RESCHEDULE;
        // A pass already in progress makes this call reschedule instead of starting a second pass
        // that would share the same queue and flags.
        if (!mIsRunning) {
            start();
            return GcmNetworkManager.RESULT_SUCCESS;
        }
        return GcmNetworkManager.RESULT_RESCHEDULE;
    }

    protected String getServiceURL() {
        return null;
    }

    @Override
    public void onDestroy() {
        removeNotification();
        super.onDestroy();
    }

    /**
     * Runs synchronously, so onRunTask returns only after the whole pass. Clearing mIsTerminated
     * lets a stop from an earlier pass not abort this one.
     */
    protected void start() {
        mIsRunning = true;
        mIsTerminated = false;
        wakeLock();
        try {
            if (prepare()) process();
        } catch (Exception ex) {
            Logger.log("SyncServiceBase.start", ex);
        }
        // Exceptions from prepare or process are caught above, so the wake lock and notification
        // are always released before mIsRunning is cleared.
        onComplete();
        mIsRunning = false;
    }

    /**
     * Subclasses call this from prepare() to skip syncing while recording or a long import is
     * active.
     */
    protected boolean isPriorityTaskRunning() {
        return VoiceRecordService.IsRunning(this)
                || CallRecordService.IsRunning(this)
                || LongTaskService.IsRunning(this);
    }

    protected abstract boolean prepare();

    protected abstract void process();

    private void wakeLock() {
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Uses the concrete class name as the wake lock tag, so each sync service gets its own
        // lock.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        // Not reference counted, so the single release in onComplete frees it regardless of how
        // many acquires happened.
        mWakeLock.setReferenceCounted(false);
        mWakeLock.acquire();
        // The notification controls must exist before process() runs, because updateNotification
        // dereferences mNControls without a null check.
        createNotificationControls();
    }

    protected void onComplete() {
        removeNotification();
        if (mWakeLock != null) mWakeLock.release();
        mWakeLock = null;
    }

    /**
     * Synchronized so concurrent first calls create only one Preferences instance.
     */
    protected synchronized Preferences getPrefs() {
        if (null == mPrefs) mPrefs = new Preferences(getApplicationContext());
        return mPrefs;
    }

    private void createNotificationControls() {
        mNControls = new NotificationControls(
                this, this, MainActivity.class, getClass()
                , getPrefs().getUploadNotificationVisibility()
                , getOngoingNotificationID()
        );
    }

    protected abstract int getOngoingNotificationID();

    protected abstract int getErrorNotificationID();

    protected void displayError(String err, String msg, Intent resultIntent) {
        UI.displayError(this, err, msg, resultIntent, getErrorNotificationID());
    }

    protected void updateNotification(String message) {
        // Zero current and total values mean the notification shows only the message text.
        mNControls.updateProgress(new ProgressTask.Progress(0, 0, message));
    }

    protected void removeNotification() {
        if (mNControls != null) mNControls.removeNotification();
    }

    // INotificationOwner implementation

    @Override
    public boolean isPaused() {
        // A stop overrides a pause, so the wait loop in handleNotificationFlow exits once the
        // process is stopped.
        return !mIsTerminated && mIsPaused;
    }

    public void pauseProcess(boolean paused) {
        mIsPaused = paused;
        // A null argument refreshes the notification so that its pause and resume state matches
        // the new flag.
        if (mNControls != null) mNControls.updateNotification(null);
    }

    @Override
    public void toggleProcess() {
        pauseProcess(!mIsPaused);
    }

    @Override
    public void stopProcess() {
        mIsTerminated = true;
        if (mNControls != null) mNControls.removeNotification();
    }

    @Override
    public void showConfirmDiscard() {
        if (mNControls != null) mNControls.showConfirmDiscard();
    }

    @Override
    public void hideConfirmDiscard() {
        if (mNControls != null) mNControls.hideConfirmDiscard();
    }

    protected boolean isTerminated() {
        return mIsTerminated;
    }

    /**
     * Blocks the worker while paused, checking every 100 ms. It returns false once a stop has been
     * requested, and callers end their loop on that result. An interrupt is logged and also ends
     * the wait.
     */
    protected boolean handleNotificationFlow() {
        try {
            while (isPaused()) Thread.sleep(100);
        } catch (InterruptedException ex) {
            Logger.log("SyncServiceBase.handleNotificationFlow", ex);
        }
        return !isTerminated();
    }

    protected static void reschedule(Context ctx, Class<? extends GcmTaskService> svc, int nsec, String tag, int nameId) {
        val tm = GcmNetworkManager.getInstance(ctx);
        if (tm == null) return;
        // Existing tasks for the service are always cancelled first, so an nsec of -1 just
        // disables syncing.
        tm.cancelAllTasks(svc);
        val p = new Preferences(ctx);
        if (-1 != nsec) {
            boolean charging = Preferences.BaterySaving.charging == p.getBatterySaving();
            val per = new PeriodicTask.Builder()
                    .setService(svc)
                    .setPeriod(nsec)
                    .setFlex(nsec / 10)
                    .setTag(tag)
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setRequiresCharging(charging)
                    .build();
            tm.schedule(per);
            // The interval is shown in whole minutes. Example: 3600 / 60 = 60, while 90 s shows 1.
            Toast.makeText(ctx, ctx.getString(R.string.sync_time_checkback, ctx.getString(nameId), nsec / 60), Toast.LENGTH_LONG).show();
        }
    }
}
