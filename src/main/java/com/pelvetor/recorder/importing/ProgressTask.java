/*
 * Base for import tasks: an AsyncTask that runs on its host's executor and forwards progress,
 * completion and pause state to an ITaskExecutor. startOn must be used to start it, because every
 * callback goes through mHost.
 */
package com.pelvetor.recorder.importing;

import android.content.Context;
import android.os.AsyncTask;

import java.util.concurrent.Executor;

public abstract class ProgressTask<Params, Result> extends AsyncTask<Params, ProgressTask.Progress, Result>
{
    private ITaskExecutor mHost;
	private final Context mCtx;
	
	// The persistent flag is currently unused
	ProgressTask(Context ctx, boolean persistent)
	{
		mCtx = ctx;
	}
	
    /**
     * The host is stored before execution starts, so callbacks and isPaused can reach it, and the
     * host's executor decides which thread runs the work.
     */
    public void startOn(ITaskExecutor ex)
    {
        mHost = ex;
        this.executeOnExecutor(mHost.getExecutor());
    }

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Result result)
	{
		super.onPostExecute(result);
		
		// Both normal completion and cancellation call complete, so the host always learns that
		// the task has ended.
		mHost.complete(this);
	}
	
	@Override
	protected void onProgressUpdate(Progress... values)
	{
		super.onProgressUpdate(values);
		
		// Only the first Progress of each batch is forwarded.
		mHost.updateProgress(values[0]);
	}
	
	public static class Progress
	{
		public final int pos, total;
		public final int stageId;
		public final String stage;
		
		public Progress(int pos, int total, int stage)
		{
			this.pos = pos;
			this.stageId = stage;
			this.total = total;
			this.stage = null;
		}

        public Progress(int pos, int total, String stage)
        {
            this.pos = pos;
            this.stageId = 0;
            this.total = total;
            this.stage = stage;
        }

		public String getStage(Context ctx)
		{
			// Literal text wins; otherwise the stage is looked up as a string resource.
			return (null != stage) ? stage : ctx.getString(stageId);
		}
	}
	
	@Override
	protected void onCancelled(Result result) 
	{
		super.onCancelled(result);

        mHost.complete(this);
	}
	
	public interface ITaskExecutor
	{
		boolean isPaused();
		void updateProgress(Progress prog);	
		void complete(ProgressTask task);

		Executor getExecutor();
	}
	
	protected Context getContext()
	{
		return mCtx;
	}
	
	protected boolean isPaused()
	{
		// A cancelled task or one without a host is never reported as paused, so polling loops
		// exit and see the cancellation.
		return !isCancelled() && null != mHost && mHost.isPaused();
	}
}
