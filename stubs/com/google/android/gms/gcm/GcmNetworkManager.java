/*
 * Stand-in for Google Play services' GcmNetworkManager (com.google.android.gms.gcm): a scheduler
 * on the app's own main-thread Handler. It keeps one pending task per (service, tag), starts the
 * service with ACTION_TASK_READY when the task is due, and takes the result back from
 * GcmTaskService: a reschedule runs again after a backoff, a periodic task runs again after its
 * period. A due task that requires charging waits while the sticky battery broadcast says the
 * device is unplugged, and runs once it reports a charger. Persisted tasks are kept in a private
 * preferences file and re-armed by the first getInstance in a process.
 */
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static final String TAG = "GcmNetworkManager";
    private static final long MIN_BACKOFF_SEC = 30;
    private static final long MAX_BACKOFF_SEC = 3600;
    private static final IntentFilter BATTERY = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

    private static GcmNetworkManager sInstance;

    private final Context mCtx;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final SharedPreferences mStore;
    private final Map<String, Entry> mTasks = new HashMap<>();
    /** Due tasks that wait for the charger; the receiver is registered while any wait. */
    private final List<Entry> mUnplugged = new ArrayList<>();
    private final BroadcastReceiver mCharger = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent battery) {
            if (isPlugged(battery))
                release();
        }
    };

    /** A scheduled task; posted to the handler as the runnable that dispatches it. */
    private class Entry implements Runnable {
        final Task mTask;
        long mDue;
        long mBackoff = MIN_BACKOFF_SEC;
        boolean mRunning;

        Entry(Task task) {
            mTask = task;
        }

        @Override
        public void run() {
            dispatch(this);
        }
    }

    private GcmNetworkManager(Context ctx) {
        mCtx = ctx;
        mStore = ctx.getSharedPreferences("gcm_tasks", Context.MODE_PRIVATE);
    }

    /**
     * One per process: the application context does not change within a process (a new one, as
     * in a new test application, gets a new manager).
     */
    public static synchronized GcmNetworkManager getInstance(Context ctx) {
        if (sInstance == null || sInstance.mCtx != ctx.getApplicationContext()) {
            sInstance = new GcmNetworkManager(ctx.getApplicationContext());
            sInstance.restore();
        }
        return sInstance;
    }

    /**
     * Replaces a pending task with the same service and tag only when the new one is set to
     * update the current one. A one-off task runs its window start later, a periodic task one
     * period later.
     */
    public synchronized void schedule(Task task) {
        String key = key(task.getServiceName(), task.getTag());
        Entry old = mTasks.get(key);
        if (old != null && !old.mRunning && !task.isUpdateCurrent())
            return;
        drop(key);
        Entry e = new Entry(task);
        mTasks.put(key, e);
        arm(e, task instanceof PeriodicTask ? ((PeriodicTask) task).getPeriod() : ((OneoffTask) task).getWindowStart());
    }

    /** Drops the pending runs of the service; a run in progress is not reported back any more. */
    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
        String prefix = key(service.getName(), "");
        for (String key : new ArrayList<>(mTasks.keySet()))
            if (key.startsWith(prefix))
                drop(key);
    }

    /** Called by GcmTaskService on its worker thread when onRunTask has returned. */
    synchronized void taskFinished(String serviceName, String tag, int result) {
        String key = key(serviceName, tag);
        Entry e = mTasks.get(key);
        // Cancelled or replaced while it ran.
        if (e == null || !e.mRunning)
            return;
        e.mRunning = false;
        boolean periodic = e.mTask instanceof PeriodicTask;
        if (RESULT_RESCHEDULE == result) {
            long delay = periodic ? Math.min(e.mBackoff, ((PeriodicTask) e.mTask).getPeriod()) : e.mBackoff;
            e.mBackoff = Math.min(e.mBackoff * 2, MAX_BACKOFF_SEC);
            arm(e, delay);
        } else if (periodic) {
            e.mBackoff = MIN_BACKOFF_SEC;
            arm(e, ((PeriodicTask) e.mTask).getPeriod());
        } else {
            drop(key);
        }
    }

    private synchronized void dispatch(Entry e) {
        Task task = e.mTask;
        if (mTasks.get(key(task.getServiceName(), task.getTag())) != e)
            return;
        if (task.getRequiresCharging() && !isPlugged(mCtx.registerReceiver(null, BATTERY))) {
            if (mUnplugged.isEmpty())
                mCtx.registerReceiver(mCharger, BATTERY);
            mUnplugged.add(e);
            return;
        }
        e.mRunning = true;
        Intent intent = new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClassName(mCtx, task.getServiceName())
                .putExtra("tag", task.getTag())
                .putExtra("extras", task.getExtras());
        try {
            mCtx.startService(intent);
        } catch (IllegalStateException ex) {
            // The system refuses background starts from an app that is not in the foreground.
            Log.w(TAG, "Cannot start " + task.getServiceName() + " now", ex);
            e.mRunning = false;
            arm(e, e.mBackoff);
        }
    }

    private static boolean isPlugged(Intent battery) {
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    /** The device charges: the waiting tasks are dispatched again. */
    private synchronized void release() {
        mCtx.unregisterReceiver(mCharger);
        for (Entry e : mUnplugged)
            mHandler.post(e);
        mUnplugged.clear();
    }

    private void arm(Entry e, long delaySec) {
        e.mDue = System.currentTimeMillis() + delaySec * 1000L;
        mHandler.postDelayed(e, delaySec * 1000L);
        if (e.mTask.isPersisted())
            save(e);
    }

    private void drop(String key) {
        Entry e = mTasks.remove(key);
        if (e != null)
            mHandler.removeCallbacks(e);
        mStore.edit().remove(key).apply();
    }

    private static String key(String serviceName, String tag) {
        return serviceName + "/" + tag;
    }

    private void save(Entry e) {
        Task task = e.mTask;
        try {
            JSONObject o = new JSONObject()
                    .put("service", task.getServiceName())
                    .put("tag", task.getTag())
                    .put("due", e.mDue)
                    .put("backoff", e.mBackoff)
                    .put("charging", task.getRequiresCharging())
                    .put("extras", extrasToJson(task.getExtras()));
            if (task instanceof PeriodicTask)
                o.put("period", ((PeriodicTask) task).getPeriod());
            else
                o.put("window", ((OneoffTask) task).getWindowStart());
            mStore.edit().putString(key(task.getServiceName(), task.getTag()), o.toString()).apply();
        } catch (JSONException ex) {
            Log.w(TAG, "Cannot persist " + task.getTag(), ex);
        }
    }

    /** Re-arms the persisted tasks; a task due in the past runs at once. */
    private synchronized void restore() {
        for (Map.Entry<String, ?> stored : mStore.getAll().entrySet()) {
            try {
                JSONObject o = new JSONObject((String) stored.getValue());
                Class<? extends GcmTaskService> service = Class.forName(o.getString("service")).asSubclass(GcmTaskService.class);
                Task.Builder<?> builder = o.has("period")
                        ? new PeriodicTask.Builder().setPeriod(o.getLong("period"))
                        : new OneoffTask.Builder().setExecutionWindow(o.getLong("window"), o.getLong("window"));
                Task task = builder.setService(service)
                        .setTag(o.getString("tag"))
                        .setExtras(jsonToExtras(o.getJSONObject("extras")))
                        .setPersisted(true)
                        .setRequiresCharging(o.optBoolean("charging"))
                        .build();
                Entry e = new Entry(task);
                e.mDue = o.getLong("due");
                e.mBackoff = o.getLong("backoff");
                mTasks.put(stored.getKey(), e);
                mHandler.postDelayed(e, Math.max(0, e.mDue - System.currentTimeMillis()));
            } catch (JSONException | ClassNotFoundException | ClassCastException ex) {
                Log.w(TAG, "Dropping stored task " + stored.getKey(), ex);
                mStore.edit().remove(stored.getKey()).apply();
            }
        }
    }

    /** Keeps the primitive and String extras, each prefixed with its type. */
    private static JSONObject extrasToJson(Bundle extras) throws JSONException {
        JSONObject o = new JSONObject();
        if (extras == null)
            return o;
        for (String k : extras.keySet()) {
            Object v = extras.get(k);
            if (v instanceof Integer)
                o.put(k, "i" + v);
            else if (v instanceof Long)
                o.put(k, "l" + v);
            else if (v instanceof Boolean)
                o.put(k, "b" + v);
            else if (v instanceof String)
                o.put(k, "s" + v);
        }
        return o;
    }

    private static Bundle jsonToExtras(JSONObject o) throws JSONException {
        Bundle b = new Bundle();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            String v = o.getString(k);
            String value = v.substring(1);
            switch (v.charAt(0)) {
                case 'i': b.putInt(k, Integer.parseInt(value)); break;
                case 'l': b.putLong(k, Long.parseLong(value)); break;
                case 'b': b.putBoolean(k, Boolean.parseBoolean(value)); break;
                default: b.putString(k, value); break;
            }
        }
        return b;
    }
}
