/*
 * Stand-in for Google Play services' GcmTaskService (com.google.android.gms.gcm): a started
 * service that GcmNetworkManager in stubs/ sends ACTION_TASK_READY when a task is due. It runs
 * onRunTask on a worker thread of its own, reports the result to the manager and stops once no
 * run is left. Binding is not used.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

public abstract class GcmTaskService extends Service {
    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";
    public static final String SERVICE_ACTION_INITIALIZE = "com.google.android.gms.gcm.SERVICE_ACTION_INITIALIZE";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    /** Runs in progress; only touched on the main thread. */
    private int mRuns;

    public abstract int onRunTask(TaskParams params);

    /** Called on the main thread after boot; services override it to schedule their tasks again. */
    public void onInitializeTasks() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (SERVICE_ACTION_EXECUTE_TASK.equals(action)) {
            mRuns++;
            runTask(intent.getStringExtra("tag"), intent.getBundleExtra("extras"));
        } else if (SERVICE_ACTION_INITIALIZE.equals(action)) {
            onInitializeTasks();
        }
        if (mRuns == 0)
            stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void runTask(final String tag, final Bundle extras) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                int result = GcmNetworkManager.RESULT_FAILURE;
                try {
                    result = onRunTask(new TaskParams(tag, extras));
                } finally {
                    GcmNetworkManager.getInstance(GcmTaskService.this).taskFinished(GcmTaskService.this.getClass().getName(), tag, result);
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Commands handled by the subclass meanwhile do not keep it alive.
                            if (--mRuns == 0)
                                stopSelf();
                        }
                    });
                }
            }
        }, getClass().getSimpleName()).start();
    }
}
