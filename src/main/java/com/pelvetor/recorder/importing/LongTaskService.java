/*
 * Runs one long import task at a time, either a folder scan or a mail import, on a single
 * background thread while a foreground notification shows its progress. onStartCommand first
 * offers each intent to the notification controls. Otherwise, if the service is idle and no
 * recording service is running, it builds a task from the intent extras, shows the notification
 * and starts the task with this service as its host. The task reads the pause flag through
 * isPaused and reports progress and completion back. complete clears the task and stops the
 * service, and onDestroy cancels any task still running and removes the notification. reschedule
 * arms a repeating alarm that restarts the service with a folder-import request.
 */
package com.pelvetor.recorder.importing;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.recorder.CallRecordService;
import com.pelvetor.recorder.recorder.VoiceRecordService;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;
import com.pelvetor.recorder.views.NotificationControls;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class LongTaskService extends Service implements ProgressTask.ITaskExecutor, NotificationControls.INotificationOwner
{
    /**
     * Volatile because the task's background thread reads it through ProgressTask.isPaused, while
     * the service's notification and discard handlers write it.
     */
    private volatile boolean mIsPaused;
	/**
	 * The single active task, where null means idle. Only startFolder and startMail set it, and
	 * complete and onDestroy clear it. While it is non-null, further start commands are ignored.
	 */
	private ProgressTask mTask;
    private NotificationControls mNControls;
    /**
     * With one thread, tasks submitted by this service run one after another and never in
     * parallel.
     */
    private final Executor mTaskEx = Executors.newSingleThreadExecutor();


    public static enum eTaskType
    {
        ImportFolder,
        ImportMail,
    }

    /**
     * Carries only the type. A mail import started this way has no date range, so onStartCommand
     * creates no task for it and stops.
     */
    public static void startImport(Context ctx, eTaskType type)
    {
        Intent i = new Intent(ctx, LongTaskService.class);
        i.putExtra("sTaskType", type.toString());
        ctx.startService(i);
    }

    /**
     * The range travels as long extras. onStartCommand reads a missing value as 0 and starts a
     * mail import only when both are nonzero.
     */
    public static void startImport(Activity act, eTaskType type, long from, long to)
    {
        Intent i = new Intent(act, LongTaskService.class);
        i.putExtra("sTaskType", type.toString());
        i.putExtra("from", from);
        i.putExtra("to", to);
        act.startService(i);
    }

    public static boolean IsRunning(Context ctx)
    {
        return OS.IsRunning(ctx, LongTaskService.class);
    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// When handleCommand returns true, the intent is treated as a notification command and
		// none of the task logic below runs.
		if (!NotificationControls.handleCommand(intent, this))
		{
			// Run only if no active task
			if (null == mTask)
			{
                // Imports are refused while a call or voice recording service is running, and the
                // service stops at once.
                if (CallRecordService.IsRunning(this) || VoiceRecordService.IsRunning(this))
                {
                    // Finish if recording is active
                    stopSelf();
                }
                else
                {
                    String tasktype = intent.getStringExtra("sTaskType");
                    if (null == tasktype)
                    {
                        Logger.e("Missing task type in LongTaskService. Defaulting to folder import");
                        tasktype = eTaskType.ImportFolder.toString();
                    }
                    else
                    {
                        Logger.d("LongTaskService started with task " + tasktype);
                    }


                    Class parent = MainActivity.class;
                    Preferences settings = new Preferences(this);
                    Preferences.NotificationVisibility vis = settings.getImportNotificationVisibility();

                    // The controls must exist before the task starts, because showNotification and
                    // updateProgress do nothing while they are null.
                    mNControls = new NotificationControls(this, this, parent, this.getClass(), vis, getNotificationID());

                    // Create
                    if (eTaskType.ImportFolder.toString().equals(tasktype))
                    {
                        startFolder(settings);
                    }
                    else if (eTaskType.ImportMail.toString().equals(tasktype))
                    {
                        long from = intent.getLongExtra("from", 0);
                        long to = intent.getLongExtra("to", 0);
                        // For example, from=0 creates no task, so the check below stops the
                        // service.
                        if (0 != from && 0 != to)
                        {
                            startMail(from, to);
                        }
                    }
                    else
                    {
                        Logger.e("Unknown task type in LongTaskService:" + tasktype);
                    }

                    // Reached with no task after failed folder checks, a missing mail range or an
                    // unknown type.
                    if (null == mTask)
                    {
                        stopSelf();
                    }
                    else
                    {
                        // The notification is shown and the service moved to the foreground before
                        // the task runs, so the first progress update has a notification to
                        // update.
                        showNotification();
                        // Execute
                        mTask.startOn(this);
                    }
                }
			}
		}
		
		// If the system kills the service it is not recreated. The next folder import comes from
		// the alarm set by reschedule.
		return Service.START_NOT_STICKY;
	}

	private void startFolder(Preferences settings)
	{
        Logger.d("Folder import initiated.");

        // Import folder
        File skipdir = App.get().getRecords().getRootPath();
        String path = settings.getImportDirectory();
        // Adding a separator to both sides makes the prefix test match whole path components. With
        // root /a/Rec, the path /a/Rec/x becomes /a/Rec/x/, which starts with /a/Rec/ and is
        // refused. The path /a/Recs becomes /a/Recs/, which does not, so it is allowed. A null
        // path also creates no task.
        if (null != path && !(path + File.separator).startsWith(skipdir.getAbsolutePath() + File.separator))
        {
            Logger.d("Import folder: " + path);

            File dir = new File(path);
            if (dir.exists())
            {
                mTask = new FolderImportTask(this, dir, skipdir);
            }
        }
	}

    private void startMail(long from, long to)
    {
        mTask = new MailImportTask(this, from, to);
    }

	@Override
	public void onDestroy()
	{
		if (null != mTask)
		{
			// false means the worker thread is not interrupted. A running task only stops where it
			// checks isCancelled.
			mTask.cancel(false);
		}
		mTask = null;

        removeNotification();
		
		super.onDestroy();
	}
	
	/**
	 * Synchronized so that concurrent calls cannot interleave the cancel and the re-arm.
	 */
	public static synchronized void reschedule(Context ctx)
	{
		// Scanner Alarm
	    AlarmManager m = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
	    Intent i = new Intent(ctx, LongTaskService.class);
        i.putExtra("sTaskType", eTaskType.ImportFolder.toString());
	    // The intent has the same component, request code 0 and no flags on every call, so cancel
	    // removes any alarm armed by an earlier call before a new one is set.
	    PendingIntent p = PendingIntent.getService(ctx, 0, i, 0);
	    
	    // Cleanup previous if exists
	    m.cancel(p);
	    
	    // The interval is in seconds and -1 disables the import. For example, 3600 logs "every 60
	    // min." and fires first 3,600,000 ms from now, then about every 3,600,000 ms.
	    int interval = (new Preferences(ctx)).getImportInterval();
	    Logger.d("Scheduled folder import " + ((-1 == interval) ? " was disabled" : " every " + (interval / 60) + " min." ));
	    
	    if (-1 != interval)
	    {
            // Inexact repeating alarm
	    	m.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + interval * 1000, interval * 1000, p);
	    }
	}
	
	@Override
	public void stopProcess() 
	{
		stopSelf();
	}

    /**
     * Resumes only if the task is paused. Together with showConfirmDiscard, this keeps the task
     * stopped for exactly as long as the discard confirmation is visible.
     */
    @Override
    public void hideConfirmDiscard() 
    {
    	mNControls.hideConfirmDiscard();
    	if (isPaused())
    	{
    		pauseProcess(false);
    	}
    }

    @Override
    public void showConfirmDiscard() 
    {
    	if (!isPaused())
    	{
    		pauseProcess(true);
    	}
    	mNControls.showConfirmDiscard();
    }
	
    /**
     * Only sets the flag. The running task has to poll isPaused to stop, and the notification is
     * refreshed so it shows the new state.
     */
    public void pauseProcess(boolean pause) 
    {
    	mIsPaused = pause;
    	updateNotification();
    }

	@Override
	public void toggleProcess() 
	{
		pauseProcess(!isPaused());
	}

    /**
     * Binding returns this binder, which declares no methods of its own.
     */
    public class LocalBinder extends Binder 
    {
    	
    }

    private final IBinder m_binder = new LocalBinder();
    
    @Override
    public IBinder onBind(Intent intent) 
    {
        return m_binder;
    }

	@Override
	public final boolean isPaused() 
	{
		return mIsPaused;
	}

	/**
	 * startForeground and the notification controls use the same ID, so the foreground
	 * notification is the one the controls update.
	 */
	private int getNotificationID()
	{
		return 2130968663;
	}

	@Override
	public Executor getExecutor() 
	{
		return mTaskEx; 
	}

    @Override
    public void updateProgress(ProgressTask.Progress progress)
    {
        if (null != mNControls)
        {
            mNControls.updateProgress(progress);
        }
    }

    /**
     * Runs after the task finishes or is cancelled. Clearing mTask first stops onDestroy from
     * cancelling a task that has already ended.
     */
    @Override
    public void complete(ProgressTask task)
    {
        mTask = null;
        stopSelf();
    }

    /**
     * startForeground is called only when the controls produce a notification; otherwise the
     * service runs without being in the foreground.
     */
    protected void showNotification() 
    {
        if (null != mNControls)
        {
            Notification notification = mNControls.showNotification();
            if (null != notification)
            {
                startForeground(getNotificationID(), notification);
            }
        }
    }

    public void updateNotification()
    {
        mNControls.updateNotification(null);
    }

    /**
     * stopForeground(true) also removes the foreground notification, and it runs even when no
     * controls were created.
     */
    protected void removeNotification()
    {
        if (null != mNControls)
        {
            mNControls.removeNotification();
            mNControls = null;
        }

        stopForeground(true);
    }
}
