/*
 * Keeps the server URL and the last response of a submitted job. onSubmitted sets both, and clear
 * resets both to null.
 */
package com.pelvetor.recorder.transcribe;

import com.pelvetor.recorder.transcribe.model.JobResponse;
import com.pelvetor.recorder.transcribe.model.JobStatusModel;

import java.util.Date;

/**
 * Base class for both VoicePrintJob and TranscribeState.Job.
 */
public class BaseJob
{
	/**
	 * URL of the server that is handling this request.
	 */
	private String daemonUrl;

	/**
	 * Last known job status.
	 */
	private JobResponse status;

	public String getDaemonUrl()
	{
		return daemonUrl;
	}

	public JobStatusModel getStatus()
	{
		return status != null ? status.getStatus() : null;
	}

	public void setResponse(JobResponse status)
	{
		this.status = status;
	}

	public JobResponse getResponse()
	{
		return status;
	}

	public void onSubmitted(String daemon, JobResponse jobStatus)
	{
		this.daemonUrl = daemon;
		this.status = jobStatus;
	}

	public void clear()
	{
		daemonUrl = null;
		status = null;
	}

	/**
	 * Never earlier than five minutes after creation: a job created at t with an estimate of t+2
	 * min gives t+5 min. Without a creation date the estimate is returned unchanged, and without a
	 * response or estimate the result is null.
	 */
	public Date getEstimatedCompletionDate()
	{
		if (status == null) return null;
		Date estimatedDate = status.getEstimatedCompletionDate();
		if (estimatedDate == null) return null;
		Date createDate = status.getCreatedDate();

		if (createDate == null)
		{
			return estimatedDate;
		}
		else
		{
			long diff = estimatedDate.getTime() - createDate.getTime();
			if (diff < 1000 * 60 * 5)
			{
				estimatedDate = new Date(createDate.getTime() + 1000 * 60 * 5);
			}

			return estimatedDate;
		}
	}

}
