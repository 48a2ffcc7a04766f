/*
 * Uploads a voiceprint recording as a VoicePrint job in the background, waits for the server to
 * finish it, and stores the result. runVoicePrintJobTask builds and executes the task.
 * onPreExecute sets the shared isRunning flag and shows an ongoing notification with id 16.
 * doInBackground makes up to three submit attempts and polls each accepted job every three
 * seconds. onPostExecute stores any voiceprint, posts VoiceprintUpdated, cancels notification 16
 * and shows either the ready notice (id 17) or the error (id 18). The recording file is deleted
 * before doInBackground returns.
 */
package com.pelvetor.recorder.transcribe;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.events.VoiceprintUpdated;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.transcribe.model.AllocateJobRequest;
import com.pelvetor.recorder.transcribe.model.GetJobRequest;
import com.pelvetor.recorder.transcribe.model.JobResponse;
import com.pelvetor.recorder.transcribe.model.JobStatusModel;
import com.pelvetor.recorder.transcribe.model.JobTypeModel;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.UI;

import java.io.File;

import org.greenrobot.eventbus.EventBus;

public class VoicePrintJobTask extends AsyncTask<File, Void, String> {

    private Context mCtx;
    private NotificationManager mNotificationManager;
    /**
     * A static flag shared by every instance; it is set in onPreExecute and cleared in
     * onPostExecute, both of which run on the UI thread.
     */
    public static boolean isRunning = false;

    /**
     * AsyncTask.execute must be called from the UI thread; the constructor is private, so this
     * method is the only way to start the task.
     */
    public static void runVoicePrintJobTask(Context context, File file) {
        VoicePrintJobTask task = new VoicePrintJobTask(context);
        task.execute(file);
    }

    private VoicePrintJobTask(Context context) {
        mCtx = context;
        mNotificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        isRunning = true;

        Notification.Builder mBuilder =
                new Notification.Builder(mCtx);
        // Because the notification is ongoing and not auto-cancelled, it stays until onPostExecute
        // calls cancel with the same id 16.
        mBuilder.setAutoCancel(false);
        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(R.drawable.ic_small_icon);
        mBuilder.setContentTitle(mCtx.getString(R.string.app_name));
        mBuilder.setContentText(mCtx.getString(R.string.voiceprint_processing));
        mNotificationManager.notify(16, mBuilder.build());
    }

    @Override
    protected String doInBackground(File... files) {
        // Only the first file passed to execute is used.
        File file = files[0];

        Preferences preferences = new Preferences(mCtx);
        String lang = preferences.getTranscribeLanguage(mCtx);

        final AllocateJobRequest jobReq = new AllocateJobRequest();
        jobReq.setType(JobTypeModel.VoicePrint);
        // The duration is always sent as 10, whatever the file holds; only the size is taken from
        // the file.
        jobReq.setRecordDuration(10L);
        jobReq.setRecordSource("voiceprint");
        jobReq.setRecordSize(file.length());
        jobReq.setSubscriptionToken(null);
        jobReq.setLanguage(lang);

        // Three attempts in total. A failed submit waits three seconds, while a job that ends in
        // any status other than Completed, or any exception, moves straight on to the next
        // attempt.
        for(int i = 0; i < 3; i++) {
            final SubmitFlow.VoicePrintJob job = new SubmitFlow.VoicePrintJob();
            SubmitFlow.SubmitResult result = SubmitFlow.submit(job, file, jobReq);
            try {
                if(result != null && SubmitFlow.SubmitResult.Success == result) {
                    String apiUrl = job.getDaemonUrl();
                    String uid = job.getResponse().getUid();
                    GetJobRequest req = new GetJobRequest(uid);

                    // Poll the job until it is no longer running
                    while (true) {
                        Thread.sleep(3000);
                        JobResponse resp = API.getJob(apiUrl, req);
                        JobStatusModel status = resp.getStatus();
                        if (!status.isRunning()) {
                            if (status.equals(JobStatusModel.Completed)) {
                                // The file is deleted here because the return skips the delete
                                // after the loop.
                                file.delete();
                                return resp.getVoiceprint();
                            }
                            Logger.d("VoicePrintJobTask failed: " + resp.toString());
                            break;
                        }
                    }
                } else {
                    Thread.sleep(3000);
                }
            } catch (Exception ex) {
                // Any exception from submitting or polling, including InterruptedException from
                // sleep, is logged, and the loop continues.
                Logger.log("TranscribeService.update", ex);
            }
        }

        // Reached after all three attempts fail; the null result makes onPostExecute show the
        // error.
        file.delete();
        return null;
    }

    @Override
    protected void onPostExecute(String voiceprint) {
        super.onPostExecute(voiceprint);
        isRunning = false;

        if (voiceprint != null) {
            // The voiceprint is stored only on success, but the event below is posted in both
            // cases so listeners can refresh.
            App.get().getTranscribe().setVoicePrint(voiceprint);
        }

        EventBus.getDefault().post(new VoiceprintUpdated());

        mNotificationManager.cancel(16);

        if (voiceprint != null) {
            UI.displayNotification(mCtx,
                    mCtx.getString(R.string.app_name),
                    mCtx.getString(R.string.voiceprint_ready),
                    null,
                    new Intent(mCtx, MainActivity.class),
                    17,
                    Notification.VISIBILITY_PUBLIC
            );
        } else {
            UI.displayError(mCtx,
                    mCtx.getString(R.string.voiceprint_failed),
                    mCtx.getString(R.string.voiceprint_failed_details),
                    null,
                    18
            );
        }
    }
}
