/*
 * Sends a recording to a transcription server. The server list comes from preferences, which are
 * given the built-in hosts, and the hosts are tried in random order. For each host, a job is
 * allocated, then the file is uploaded to the daemon URL that the allocation returns. Success
 * means the daemon reports the job as queued, after which the job records that daemon and
 * response. Some HTTP statuses end the attempt with a specific result, others move on to the next
 * host, and running out of hosts gives TryLater.
 */
package com.pelvetor.recorder.transcribe;

import android.content.Context;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.transcribe.model.AllocateJobRequest;
import com.pelvetor.recorder.transcribe.model.AllocateJobResponse;
import com.pelvetor.recorder.transcribe.model.JobResponse;
import com.pelvetor.recorder.transcribe.model.JobStatusModel;
import com.pelvetor.recorder.transcribe.model.SubmitJobRequest;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class SubmitFlow
{
	private static String[] sHosts = new String[]{ "https://node01.transcribe.example", "https://node02.transcribe.example" };

	/**
	 * Returns true at the first host reported reachable, and false if none is reachable or the
	 * list is empty.
	 */
	public static boolean hasConnection(Context ctx)
	{
		boolean connected = false;
		for (String host : App.get().getPreferences().getTranscribeServers(sHosts))
		{
			if (OS.hasActiveInternetConnection(ctx, host))
			{
				connected = true;
				break;
			}
		}
		return connected;
	}

	public static SubmitResult submit(VoicePrintJob job, File file, AllocateJobRequest jobReq)
	{
		return submitInternal(job, file, null, jobReq);
	}

	public static SubmitResult submit(TranscribeState.Job job, File file, String voiceprint, AllocateJobRequest jobReq)
	{
		return submitInternal(job, file, voiceprint, jobReq);
	}

	private static SubmitResult submitInternal(BaseJob job, File file, String voiceprint, AllocateJobRequest jobReq)
	{
		// Copying into an ArrayList keeps the shuffle from reordering the array from preferences,
		// since Arrays.asList writes through to that array.
		List<String> hosts_shuffled = new ArrayList<>(Arrays.asList(App.get().getPreferences().getTranscribeServers(sHosts)));
		Collections.shuffle(hosts_shuffled);

		for (String host : hosts_shuffled)
		{
			try
			{
				AllocateJobResponse allocateJobResponse = API.allocateJob(host, jobReq);
				if (allocateJobResponse != null)
				{
					if (submitJob(job, file, voiceprint, allocateJobResponse))
					{
						return SubmitResult.Success;
					}
				}
			}
			catch (HTTPException e)
			{
				// This also catches errors from the upload to the daemon; codes not matched below,
				// such as 500, fall through to the next host.
				Logger.log("TranscribeService.submit", "HTTPException code: " + e.status + " " + e.description);
				if (HttpURLConnection.HTTP_UNAVAILABLE == e.status)
				{
					continue; //try other host
				}
				else if (HttpURLConnection.HTTP_UNAUTHORIZED == e.status)
				{
					return SubmitResult.InvalidSubscription;
				}
				else if (HttpURLConnection.HTTP_BAD_REQUEST == e.status)
				{
					return SubmitResult.InvalidFile;
				}
				else if (HttpURLConnection.HTTP_NOT_FOUND == e.status)  //invalid job id
				{
					return SubmitResult.InvalidJobID;
				}
			}
			catch (FileNotFoundException e)
			{
				Logger.log("TranscribeService.submit", e);
				// The file could not be opened, so trying another host would not help.
				return SubmitResult.InvalidFile;
			}
			catch (Exception e)
			{
				Logger.log("TranscribeService.submit", e);
			}
		}
		return SubmitResult.TryLater;
	}

	/** Performs the actual job submission */
	private static boolean submitJob(BaseJob job,
		File file,
		String voiceprint,
		AllocateJobResponse allocateJobResponse) throws Exception
	{
		boolean result = false;
		JobResponse jobStatus;
		SubmitJobRequest req = new SubmitJobRequest(allocateJobResponse, voiceprint);
		String daemon = allocateJobResponse.getDaemonUrl();

		// The file stream is closed as soon as the upload returns, whatever its outcome.
		try (InputStream is = new FileInputStream(file))
		{
			jobStatus = API.submitJob(daemon, req, is);
		}

		if (jobStatus != null)
		{
			if (jobStatus.getStatus() == JobStatusModel.Queued)
			{
				job.onSubmitted(daemon, jobStatus);
				result = true;
			}
			else
			{
				Logger.e("Failed to queue transcribe job: " + jobStatus.getError());
			}
		}
		return result;
	}

	public enum SubmitResult
	{Success, TryLater, InvalidFile, InvalidSubscription, InvalidJobID}

	/**
	 * Adds nothing to BaseJob; it gives the submit overload without a voiceprint its own parameter
	 * type.
	 */
	public static class VoicePrintJob extends BaseJob
	{
	}
}
