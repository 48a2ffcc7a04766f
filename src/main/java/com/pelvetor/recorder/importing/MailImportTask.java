package com.pelvetor.recorder.importing;

import android.content.Context;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPMessage;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.cloud.mail.gmail.AuthHandler;
import com.pelvetor.recorder.cloud.mail.gmail.MailSyncTask;
import com.pelvetor.recorder.model.AuthData;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.RecordsStorage;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.upload.SyncDataGmail;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.UUID;

import javax.mail.FetchProfile;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.mail.UIDFolder;
import javax.mail.search.AndTerm;
import javax.mail.search.ComparisonTerm;
import javax.mail.search.ReceivedDateTerm;
import javax.mail.search.SearchTerm;

/**
 * Downloads recording attachments from IMAP folders and imports them. Messages are skipped when
 * their Gmail message ID or UUID header matches an existing local record. The result lists only
 * newly imported records.
 */
public class MailImportTask extends ProgressTask<Object, java.util.List<Record>>
{
	private AuthHandler mAuth;
	/**
	 * Filled by scanCurrent before any download, then by tryImport. Downloader reads it on the same worker thread.
	 */
	private final HashSet<UUID> mExistingRecIDs = new HashSet<>();
	private final HashSet<String> mExistingMsgIDs = new HashSet<>();
	private LinkedList<Record> mRecords = new LinkedList<>();
	private File mTempDir;
	private final RecordsStorage mRecordsStorage;
    private String mIMAPFolder;

	/**
	 * Only attachments whose names RecordsStorage.isSupportedFile accepts are downloaded.
	 */
	private static MailSyncTask.IAttachmentFilter filter = new MailSyncTask.IAttachmentFilter()
	{
		@Override
		public boolean isAccepted(String filename)
		{
			return RecordsStorage.isSupportedFile(filename);
		}
	};

	
	public MailImportTask(Context ctx, long from, long to)
	{
		super(ctx, true);
		mRecordsStorage = App.get().getRecords();

		// Both bounds are inclusive. from and to are epoch milliseconds.
		ReceivedDateTerm tfrom = new ReceivedDateTerm(ComparisonTerm.GE, new Date(from));
		ReceivedDateTerm tto = new ReceivedDateTerm(ComparisonTerm.LE, new Date(to));
		mTerm = new AndTerm(tfrom, tto);

	}

    private SearchTerm mTerm;

	@Override
	protected java.util.List<Record> doInBackground(Object... none)
	{
		// Stays null on any exception. Records already moved into place by then are not passed to
		// onImportComplete.
		java.util.List<Record> result = null;

		try 
		{
			// prepare
			prepare();
			
			// Get auth token
			AuthData auth = getAuthData();
            if (null != auth)
			{
                if (null != mIMAPFolder)
                {
                    // terminal import
                    downloadIMAPFolder(mIMAPFolder, auth);

                    result = mRecords;
                }
                else
                {
                    // main import workflow
                    // compare existing files
                    scanCurrent();

                    // Rescanning can take a while, so a cancel during it prevents any download
                    // from starting.
                    if (!isCancelled())
                    {
                        // terminal import, downloading all
                        result = importAll(auth);
                    }
                }
			}
		} 
		catch (Exception e) 
		{
			Logger.log("MailImportTask", e);
		}
		
		return result;
	}

	private void prepare() 
			throws IOException
	{
        // make temp dir
        mTempDir = new File(mRecordsStorage.getRootPath(), "import");
        // Attachments are downloaded here first. tryImport then moves them into the per-source
        // directory.
        if (!OS.ensureDir(mTempDir))
        {
            throw new IOException("Failed to create temporary directory: " + mTempDir.toString());
        }
	}
	
	private void scanCurrent()
	{
        publishProgress(new Progress(0, 0, R.string.loading_recordings));

		// Every local record contributes its UUID, plus its Gmail message ID when it has one.
		java.util.List<Record> existing = mRecordsStorage.rescan(false);
		for (Record rec : existing)
		{
			// UUIDs are preferred option
			UUID uuid = rec.getUUID();
			mExistingRecIDs.add(uuid);

			// but it's possible to work with message ids
			SyncDataGmail data = rec.getSyncData().getGmail();
			if (null != data && null != data.MessageID)
			{
				mExistingMsgIDs.add(data.MessageID);
			}
		}
	}
	
	private boolean tryImport(File file, String msgid)
	{
		boolean result = false;
		
		// check if such record was already imported
		Record nrec = RecordsFileIO.fromFile(file, false);
		if (null != nrec)
		{
			UUID uuid = nrec.getUUID();
			// A known UUID returns false, and the caller then deletes the downloaded file.
			if (!mExistingRecIDs.contains(uuid))
			{
				// Mark as 'coming from gmail' with 'not modified'
				nrec.getSyncData().set(new SyncDataGmail(nrec.getModifiedDate(), msgid));
				// And save changes
				if (RecordsFileIO.toFile(nrec))
				{
					// Determine output path where file should be moved
					Record.Source src = nrec.getSource();
					File outputdir = mRecordsStorage.getPath(src);
					
					if (OS.ensureDir(outputdir))
					{
						// Finally move file to a target directory
						File dest = OS.makeUnique(new File(outputdir, file.getName()));
						// Any failure on this path returns false, and the caller deletes the file
						// from the temp directory.
						if (file.renameTo(dest))
						{
							nrec.setFile(dest);
							mRecords.add(nrec);
							// Later messages holding the same record are skipped like known ones.
							mExistingRecIDs.add(uuid);
							result = true;
						}
					}
				}
			}
		}
		
		return result;
	}
	
	private AuthData downloadIMAPFolder(String folder, AuthData auth) 
			throws Exception
	{
        publishProgress(new Progress(0, 0, folder));

		// After AUTH_ERROR the download is retried with a refreshed token. The loop ends only on
		// success, on a general error, or when no token can be obtained.
		while (null != auth)
		{
			// Download
			Downloader downloader = new Downloader(auth, mTempDir, folder);
			MailSyncTask.Result res = downloader.execute();
			
			// Check result
			if (MailSyncTask.Result.Code.AUTH_ERROR == res.code)
			{
				auth = mAuth.getAuthData(true);
			}
			else if (MailSyncTask.Result.Code.GENERAL_ERROR == res.code)
			{
				throw new Exception("Failed to download: " + res.payload);
			}
			else 
			{
				// SUCCESS, no more iterations
				return auth;
			}			
		}
		
		throw new Exception("Missing gmail AuthData");
	}

	private java.util.List<Record> importAll(AuthData auth) 
			throws Exception
	{
		Preferences settings = new Preferences(getContext());
		for (Record.Source src : Record.Source.values())
		{
			// One IMAP folder per Record.Source. A token refreshed for one folder is passed on to
			// the next.
			String folder = settings.getRecordsIMAP(src);

			// Download 
			auth = downloadIMAPFolder(folder, auth);
		}

		return mRecords;
	}
	
	private AuthData getAuthData()
	{
		mAuth = new AuthHandler(getContext(), 0, 3);
		return mAuth.getAuthData(false);
	}
	
	@Override
	protected void onPostExecute(java.util.List<Record> result)
	{
		super.onPostExecute(result);
		
		// Let's show state of results
		handleResult(result);
	}

	@Override
	protected void onCancelled(java.util.List<Record> result)
	{
		super.onCancelled(result);
		
		// It's expected to show state of results
		handleResult(result);
	}
	
	private void handleResult(java.util.List<Record> results)
	{
		if (null != results && !results.isEmpty())
		{
			mRecordsStorage.onImportComplete(results);
		}
	}

	private class Downloader extends MailSyncTask
	{
		private final String IMAPFolderName;
		private final File dir;
		private final FetchProfile fetchProfile = new FetchProfile();

		public Downloader(AuthData auth, File dir, String IMAPFolderName)
		{
			super(auth);

			// Envelope, headers and UID are fetched in one batch, so getMessageID and getHeader in
			// the loop need no per-message round trip.
			fetchProfile.add(FetchProfile.Item.ENVELOPE);
			fetchProfile.add(IMAPFolder.FetchProfileItem.HEADERS);
			fetchProfile.add(UIDFolder.FetchProfileItem.UID);

			this.dir = dir;
			this.IMAPFolderName = IMAPFolderName;
		}

		@Override
		protected Result upload(Store store) 
				throws MessagingException, IOException 
		{
			// Get the folder
			IMAPFolder folder = getFolder((IMAPFolder) store.getDefaultFolder(), IMAPFolderName);
			try
			{
				// Open the Folder
				folder.open(Folder.READ_ONLY);

				// Get the messages, filtered by the search term if set
                Message[] messages = null;
                if (null == mTerm)
                {
                    messages = folder.getMessages();
                }
                else
                {
                    messages = folder.search(mTerm);
                }
	
				publishProgress(new Progress(0, messages.length, IMAPFolderName));
				
				// Minimize amount of data to download
				folder.fetch(messages, fetchProfile);
	
				Logger.d("MailImportTask import: " + messages.length + " messages found in " + IMAPFolderName);
				long notificationTimestamp = 0;
				int progress = 0;
				mainloop:
				for (Message m : messages)
				{
					progress += 1;
					
					// PAUSE
					while (isPaused())
					{
						Thread.sleep(100);
					}
					
					// CANCEL
					if (isCancelled())
					{
						// Stops mid-folder. The finally block still closes the folder.
						return null;
					}
					
					// Notify user each second or so
					long current = System.currentTimeMillis();
					// At most one update per second. For example, 500 messages scanned in 2 s give
					// about 2 throttled updates, plus one per downloaded message.
					if (current - notificationTimestamp > 1000)
					{
						notificationTimestamp = current;
						publishProgress(new Progress(progress, messages.length, IMAPFolderName));
					}
					
					// Try to download
					IMAPMessage imapmsg = (IMAPMessage)m;
					String msgid = imapmsg.getMessageID();

					// this is expected to be unnecessary filter, but still we'll check here one more
					// time avoiding downloads of already existing records
					if (!mExistingMsgIDs.contains(msgid))
					{
						// And one more unique test - UUID header
						String[] header = imapmsg.getHeader("X-Pelvetor-RecordUUID");
						if (null != header && header.length > 0)
						{
							for (String strid : header)
							{
								Logger.d("UUID mail header found: " + strid);
								UUID uuid = UUID.fromString(strid);
								if (mExistingRecIDs.contains(uuid))
								{
									// One known UUID skips the whole message, including all its
									// attachments.
									continue mainloop;
								}
							}
						}

						// Publish progress for this message before downloading
						// if it wasn't published above
						if (current != notificationTimestamp)
						{
							publishProgress(new Progress(progress, messages.length, IMAPFolderName));
						}

						File[] files = downloadAttachments(m, dir, filter);

						// Import downloaded files
						for (File af : files)
						{
							if (!tryImport(af, msgid))
							{
								// Cleanup unnecessary attachment
								af.delete();
							}
						}
					}
				}
			}
			catch (InterruptedException ex)
			{
				ex.printStackTrace();
				// Wrapped so the interrupt fits the IOException in upload's throws clause.
				throw new IOException(ex);
			}
			finally
			{
				folder.close(true);
			}

			return new Result(Result.Code.DONE, "");
		}
	}
}
