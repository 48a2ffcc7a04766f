/*
 * Runs the background transcription pass as a scheduled network task. reschedule queues a one-off
 * task, and onRunTask checks the battery, Wi-Fi and connection rules before calling start. start
 * copies the queued jobs, holds a partial wake lock and calls process, which polls jobs already on
 * a server and then submits new ones until three jobs count as running or newly submitted.
 * onComplete queues the next run while jobs remain, using the delay process leaves in
 * mUpdateDelay, and TranscribeState receives every job outcome and persists the queue.
 */
package com.pelvetor.recorder.transcribe;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.gcm.TaskParams;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.activities.SubscribeActivity;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.transcribe.model.AllocateJobRequest;
import com.pelvetor.recorder.transcribe.model.GetJobRequest;
import com.pelvetor.recorder.transcribe.model.JobResponse;
import com.pelvetor.recorder.transcribe.model.SubscriptionTokenModel;
import com.pelvetor.recorder.transcribe.subscription.Subscription;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;
import com.pelvetor.recorder.utility.UI;
import com.pelvetor.recorder.utility.trim.Trimmer;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Random;

public class TranscribeService extends GcmTaskService {
    /**
     * Delay in seconds for the next run. onRunTask reads it from the task extras, process resets
     * it to 60 and may raise it, and onComplete passes it to reschedule.
     */
    private int mUpdateDelay = 60;
    /**
     * Set and cleared by start so that overlapping onRunTask calls do not process the same jobs at
     * once.
     */
    private volatile boolean mIsRunning;

    private String mUserString = "";

    private List<TranscribeState.Job> mJobs;
    private PowerManager.WakeLock mWakeLock;
    private volatile boolean mSubscriptionInvalidated;

    /**
     * Static synchronization keeps two callers from interleaving the cancel and schedule steps.
     * Any pending task for this service is cancelled first, so only the newest schedule stands,
     * with the delay stored in its extras.
     */
    synchronized public static void reschedule(Context context, int delaySeconds) {
        GcmNetworkManager mGcmNetworkManager = GcmNetworkManager.getInstance(context);
        if (mGcmNetworkManager != null) {
            mGcmNetworkManager.cancelAllTasks(TranscribeService.class);
            Preferences pref = new Preferences(context);
            boolean requiresCharging = Preferences.BaterySaving.charging == pref.getBatterySaving();
            Bundle bundle = new Bundle();
            bundle.putInt("delay", delaySeconds);
            OneoffTask task = new OneoffTask.Builder()
                    .setService(TranscribeService.class)
                    .setExecutionWindow(delaySeconds, 1_000_000)
                    .setTag("TranscribeService")
                    .setPersisted(true)
                    .setUpdateCurrent(true)
                    .setExtras(bundle)
                    .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
                    .setRequiresCharging(requiresCharging)
                    .build();
            mGcmNetworkManager.schedule(task);
            Logger.d("Scheduled transcribe upload after at least " + delaySeconds + " sec.");
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    private void start() {
        if (mIsRunning)
            return;

        // The unlocked check is a fast path. The check is repeated under the lock because another
        // thread may have set the flag between the two checks.
        synchronized (this) {
            if (mIsRunning)
                return;
            mIsRunning = true;
        }
        // onComplete runs even when no jobs were found, so the empty-queue branch in onComplete is
        // still reached.
        if (prepare()) {
            wakeLock();
            process();
        }
        onComplete();
        // Cleared only after onComplete, so a new run cannot start while onComplete is still
        // working.
        mIsRunning = false;
    }

    private void wakeLock() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
    }

    @TargetApi(21)
    protected void onComplete() {
        if (mWakeLock != null)
            mWakeLock.release();
        mWakeLock = null;

        TranscribeState transcribe = getTranscribeState();
        // The state is read again rather than using mJobs, because process may have removed
        // completed, cancelled or invalid jobs. Any remaining jobs lead to another run after
        // mUpdateDelay seconds, which is scheduled on the main thread one second later.
        if (!transcribe.getJobs().isEmpty()) {
            final Context context = this;
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    reschedule(context, mUpdateDelay);
                }
            }, 1000);
        } else {
            Preferences pref = new Preferences(this);
            if (pref.getNotifyTranscribeReady())
                UI.displayNotification(this, getString(R.string.app_name), getString(R.string.notify_transcribe_ready), getString(R.string.notify_transcribe_ready), new Intent(this, MainActivity.class), 1, 9);
        }
        if (transcribe.hasSubmitErrors()) {
            UI.displayError(this, getString(R.string.transcribe_submit_failed), getString(R.string.transcribe_submit_failed_msg), null, 8);
        }
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        Logger.d("TranscribeService onRunTask");
        Preferences pref = new Preferences(getApplicationContext());
        // When transcription is disabled, the task reports success without doing any work.
        if (pref.getTranscribeEnabled()) {
            { // battery
                Preferences.BaterySaving state = pref.getBatterySaving();
                if (Preferences.BaterySaving.lvl30 == state) {
                    Float f = OS.getBatteryLevel(this);
                    // A null or zero level counts as unknown and does not block the run. A level
                    // of 25 blocks it, and a level of 30 does not.
                    if (f != null && f > 0 && f < 30)
                        return GcmNetworkManager.RESULT_RESCHEDULE;
                }
            }
            // RESULT_RESCHEDULE lets the network manager retry this task later, without a new
            // schedule from this code.
            if (pref.getWiFiOnly() && !OS.isWiFi(this))
                return GcmNetworkManager.RESULT_RESCHEDULE;
            if (!SubmitFlow.hasConnection(this))
                return GcmNetworkManager.RESULT_RESCHEDULE;

            Bundle extras = taskParams.getExtras();
            if (extras != null) {
                mUpdateDelay = extras.getInt("delay", 60);
            }
            start();
        }
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    private boolean prepare() {
        TranscribeState transcribe = getTranscribeState();
        mJobs = transcribe.getJobs();
        Logger.d(mJobs.isEmpty() ? "No transcribe jobs found" : "Found " + mJobs.size() + " transcribe jobs");
        return !mJobs.isEmpty();
    }

    private TranscribeState getTranscribeState() {
        return App.get().getTranscribe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private String prepareUserString() {
        // Builds a string of device, SDK, network, connection and build fields, each ending in a
        // semicolon. upload adds this string after the record UUID.
        StringBuilder b = new StringBuilder(";");
        b.append(OS.getDeviceName()).append(";");
        b.append(Build.VERSION.SDK_INT).append(Build.VERSION.CODENAME).append(";");
        b.append(OS.getNetworkName(this)).append(";");
        b.append(OS.getConnectionType(this)).append(";");
        b.append(44).append("(").append("1.3.1").append(")");
        b.append(";");
        return b.toString();
    }

    private void process() {
        // The incoming delay is kept for the backoff below. The field is reset so that a run that
        // makes progress is followed by another run after 60 seconds.
        final int updateDelay = mUpdateDelay;
        mUpdateDelay = 60;
        mUserString = prepareUserString();
        // Counts jobs still running on a server plus jobs submitted in this run. Once the count
        // reaches three, nothing more is submitted.
        int counter = 0;
        // update
        for (TranscribeState.Job job : mJobs) {
            if (job.getDaemonUrl() != null) {
                if (update(job))
                    counter++;
            }
        }
        // With three or more jobs still running, nothing new is submitted and the delay stays at
        // 60 seconds.
        if (counter < 3) {
            // submit
            SubscriptionTokenModel model = null;
            Subscription subscription = Subscription.getStored(this);
            if (subscription != null)
                model = new SubscriptionTokenModel(subscription.sku, subscription.token);
            String voicePrint = getTranscribeState().getVoicePrint();

            mSubscriptionInvalidated = false;
            for (TranscribeState.Job job : mJobs) {
                if (job.getDaemonUrl() == null) {
                    if (mSubscriptionInvalidated)
                        break;
                    if (upload(job, model, voicePrint))
                        if (++counter >= 3)
                            break;
                }
            }
            // The stored subscription is dropped and product information is requested again on the
            // main thread. An error notification then opens the subscribe screen with the prompt
            // text.
            if (mSubscriptionInvalidated) {
                Subscription.resetStored(this);
                requestSubscription();
                String message = getString(R.string.invalid_subscription_prompt);
                Intent intent = new Intent(this, SubscribeActivity.class);
                intent.putExtra("MESSAGE_EXTRA", message);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setAction("dummy");
                UI.displayError(this, getString(R.string.privium_subscription_failed), message, intent, 8);
            }
            // Backoff when nothing is running or submitted. The next delay is nextInt(2 ×
            // updateDelay) + 60, so an updateDelay of 60 gives 60 to 179 seconds. nextInt needs a
            // positive bound, so updateDelay must be above zero.
            if (counter == 0)
                mUpdateDelay = (new Random()).nextInt(updateDelay * 2) + 60;
        }
    }

    private void requestSubscription() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                App.get().getIAP().acquireProductsInformation();
            }
        });
    }

    /**
     * Returns false when the status changed to a non-running one or the server does not know the
     * job (404). An unchanged status or another failed poll still counts as running.
     */
    private boolean update(TranscribeState.Job job) {
        // Starts as true so that a failed poll other than a 404 keeps the job counted as running.
        boolean r = true;
        try {
            JobResponse jr = API.getJob(job.getDaemonUrl(), new GetJobRequest(job.getResponse().getUid()));
            // If the status is unchanged, only a job-updated event is posted. If it changed, the
            // new response is kept, and TranscribeState handles completion, failure or
            // cancellation and writes the queue.
            if (jr.getStatus().equals(job.getStatus()))
                getTranscribeState().onUpdated(job);
            else {
                job.setResponse(jr);
                Logger.d("TranscribeState.Job updated " + jr.toString());
                getTranscribeState().onStatusUpdated(job);
                if (!jr.getStatus().isRunning())
                    r = false;
            }
        } catch (Exception e) {
            Logger.log("TranscribeService.update", e);
            // A job the server does not know is cleared, so the next run submits it again.
            if (e instanceof HTTPException && ((HTTPException) e).status == 404) { job.onFailed(); r = false; }
        }
        return r;
    }

    private boolean upload(TranscribeState.Job job, SubscriptionTokenModel model, String voicePrint) {
        boolean r = false;
        App app = App.get();
        // A record that no longer exists, or whose file is gone, returns false and its job stays
        // queued.
        Record record = app.getRecords().getWithScan(job.getRecord());
        if (record == null)
            return false;
        File toSubmit = record.getFile();
        if (!toSubmit.exists())
            return r;
        File trimmed = null;
        long trimmedDurationMs = record.getLength();
        // Reset first, so a job that was partial on an earlier attempt is not marked partial when
        // it is submitted whole.
        job.setPartial(false);
        // without a subscription, records longer than a minute are trimmed and submitted partially
        if (model == null && trimmedDurationMs > 60000L) {
            try {
                trimmed = File.createTempFile(OS.getFileNameNoExtension(toSubmit), "." + OS.getFileExtension(toSubmit));
                if (!Trimmer.trim(toSubmit, trimmed, 60000L, trimmedDurationMs)) {
                    Logger.e("TranscribeService.upload: trim failed: " + trimmed.toString());
                    trimmed.delete();
                    return false;
                } else if (!trimmed.exists()) {
                    Logger.e("TranscribeService.upload: trimmed file does not exist: " + trimmed.toString());
                    return false;
                }
                toSubmit = trimmed;
                job.setPartial(true);
                trimmedDurationMs = 60000L;
            } catch (IOException e) {
                Logger.log("TranscribeService", e);
                if (trimmed != null)
                    trimmed.delete();
                return false;
            }
        }
        Preferences pref = new Preferences(this);
        String lang = pref.getTranscribeLanguage(this);
        // The record source is the record UUID, then the device string, then the extension of the
        // file actually sent and a semicolon. For example, it ends in ";m4a;" for an .m4a upload.
        String s = record.getUUID() + mUserString;
        s += OS.getFileExtension(toSubmit) + ";";

        // submit job
        AllocateJobRequest sjr = new AllocateJobRequest();
        // Whole seconds, truncated, so 95500 ms becomes 95.
        sjr.setRecordDuration(trimmedDurationMs / 1000);
        sjr.setRecordSource(s);
        sjr.setRecordSize(toSubmit.length());
        sjr.setSubscriptionToken(model);
        sjr.setLanguage(lang);
        SubmitFlow.SubmitResult gotJobFrom = SubmitFlow.submit(job, toSubmit, voicePrint, sjr);
        if (trimmed != null)
            trimmed.delete();
        // Only Success adds to the count of three. InvalidSubscription stops the submit loop in
        // process, InvalidFile drops the job, and InvalidJobID raises its invalid-ID count. Any
        // other result leaves the job queued.
        if (SubmitFlow.SubmitResult.Success == gotJobFrom) {
            getTranscribeState().onStatusUpdated(job);
            r = true;
        } else if (SubmitFlow.SubmitResult.InvalidSubscription == gotJobFrom) {
            Logger.e("TranscribeService.upload InvalidSubscription");
            mSubscriptionInvalidated = true;
        } else if (SubmitFlow.SubmitResult.InvalidFile == gotJobFrom) {
            getTranscribeState().onInvalidFile(job);
        } else if (SubmitFlow.SubmitResult.InvalidJobID == gotJobFrom) {
            getTranscribeState().onInvalidJobID(job);
        }
        return r;
    }
}
