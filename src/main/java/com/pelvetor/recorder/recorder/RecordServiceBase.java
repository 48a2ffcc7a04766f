/*
 * Runs one audio recording at a time inside an Android service. startRecorder checks the
 * microphone permission, the audio source, the target directory and the sample rate, then picks an
 * encoder, starts an AdvancedAudioRecorder with optional GPS tracking, and shows a foreground
 * notification that is redrawn every 200 ms. Notification buttons send "command" extras back to
 * onStartCommand, which toggles pause, stops, or steps through a two-stage discard prompt.
 * stopRecorder tears down the timer, notification and GPS, then builds a Record from the shared
 * start date, bookmarks, track and resolved address and hands it to the subclass through
 * onRecordingFinished.
 */
package com.pelvetor.recorder.recorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.location.Address;
import android.location.Location;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.events.RecordingComplete;
import com.pelvetor.recorder.events.RecordingStarted;
import com.pelvetor.recorder.gpscollector.GPSCollectorService;
import com.pelvetor.recorder.model.Bookmark;
import com.pelvetor.recorder.model.GeoTagStorage;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.preferences.RecordProfile;
import com.pelvetor.recorder.recorder.encoding.AudioEncoder;
import com.pelvetor.recorder.recorder.encoding.IAudioEncoder;
import com.pelvetor.recorder.recorder.encoding.LameEncoder;
import com.pelvetor.recorder.transcribe.format.Formatter;
import com.pelvetor.recorder.utility.GeoCoder;
import com.pelvetor.recorder.utility.LocationTracker;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.Permissions;
import com.pelvetor.recorder.utility.UI;
import com.pelvetor.recorder.views.RecordView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public abstract class RecordServiceBase extends Service implements AdvancedAudioRecorder.IErrorListener, LocationTracker.IListener {
	/**
	 * Start time of the current recording. Subclasses set it before calling startRecorder, and
	 * stopRecorder copies it into the Record as its date.
	 */
	protected Date mDateStart;
	private LocationTracker mGPSTracker;
	/**
	 * Filled asynchronously by GPSTask from the first GPS fix. If it is set by stop time, the geo
	 * tag is stored directly; otherwise a record with GPS data is queued for later resolving.
	 */
	private Address mResolvedAddress;
	/**
	 * A null value means no recording. isRecording, isPaused, isSilent and getTimeMS all read it,
	 * so it is cleared both on stop and when a start fails.
	 */
	private IAudioRecorder mRecorder = null;
	/**
	 * Screen position passed along with the RecordingStarted event.
	 */
	protected PointF mAnimPos;
	private String mTitle = "";
	/**
	 * Held weakly so the service does not keep a client listener alive. It starts empty, so get()
	 * returns null until setHandler is called.
	 */
	private WeakReference<IAudioRecorder.IRecordListener> mRecordListener = new WeakReference<>(null);
	private ArrayList<Bookmark> mBookmarks = new ArrayList<Bookmark>();
	private ArrayList<Record.GPSLocation> mLocations = new ArrayList<Record.GPSLocation>();
	private Preferences mPrefs;
	/**
	 * Read from preferences on each start. None suppresses the foreground notification and turns
	 * updateNotification into a no-op.
	 */
	private Preferences.NotificationVisibility mNotificationMode = Preferences.NotificationVisibility.Public;

	/**
	 * Resolves a single location to an address off the main thread. It holds the service weakly,
	 * and onPostExecute stores the result only if the task was not cancelled, an address was found
	 * and the service still exists.
	 */
	private class GPSTask extends AsyncTask<Record.GPSLocation, Void, Address> {
		private final Context mCtx;
		private final WeakReference<RecordServiceBase> mService;

		public GPSTask(Context ctx, RecordServiceBase service) {
			super();
			mCtx = ctx;
			mService = new WeakReference<>(service);
		}

		@Override
		protected Address doInBackground(Record.GPSLocation... params) {
			return GeoCoder.resolve(mCtx, params[0]);
		}

		@Override
		protected void onPostExecute(Address add) {
			if (!isCancelled() && null != add && null != mService.get()) {
				mService.get().mResolvedAddress = add;
			}
		}
	}

	/**
	 * Finishes the recording, keeping or deleting the file, then ends the service itself.
	 */
	public void stopRecording(boolean keep_file) {
		stopRecorder(keep_file);

		stopSelf();
	}

	/**
	 * Any pause change also closes a pending discard prompt and redraws the notification with a
	 * fresh view, so the toggle icon and time match the new state. hideConfirmDiscard clears the
	 * flag before it may call back here, so the nested call does not re-enter it.
	 */
	public void pauseRecording(boolean pause) {
		if (null != mRecorder) {
			mRecorder.pause(pause);
		}

		if (mShowingDiscard) {
			hideConfirmDiscard();
		}

		updateNotification(null);
	}

	/**
	 * Commands come from the notification button intents built in recreateRemoteView; a missing or
	 * unknown command does nothing. CANCEL only opens the prompt, and the file is deleted only on
	 * CONFIRM_DISCARD.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String cmd = intent.getStringExtra("command");

		if (null != cmd) {
			if (cmd.equals("REC")) {
				toggleRecord();
			}
			else if (cmd.equals("STOP")) {
				stopRecording(true);
			}
			else if (cmd.equals("CANCEL")) {
				showConfirmDiscard();
			} else if (cmd.equals("CONFIRM_DISCARD")) {
				stopRecording(false);
			} else if (cmd.equals("UNDO_DISCARD")) {
				hideConfirmDiscard();
			}
		}

		return START_NOT_STICKY;
	}

	/**
	 * True while the notification shows the confirmation page (flipper child 1).
	 */
	private boolean mShowingDiscard;

	/**
	 * Always resumes if paused, so a recording the user had paused before pressing cancel is
	 * running again after undo.
	 */
	public void hideConfirmDiscard() {
		mShowingDiscard = false;
		if (null != mNotification) {
			RemoteViews rv = recreateRemoteView();
			rv.setInt(R.id.viewFlipper, "setDisplayedChild", 0);
			updateNotification(rv);
		}

		if (isPaused()) {
			pauseRecording(false);
		}
	}

	/**
	 * Pauses first, so no audio is captured while the prompt is open.
	 */
	public void showConfirmDiscard() {
		if (!isPaused()) {
			pauseRecording(true);
		}

		mShowingDiscard = true;
		if (null != mNotification) {
			RemoteViews rv = recreateRemoteView();
			rv.setInt(R.id.viewFlipper, "setDisplayedChild", 1);
			updateNotification(rv);
		}
	}

	/**
	 * With no recorder, isPaused is false, so this only reaches pauseRecording(true), which skips
	 * the recorder and just redraws the notification.
	 */
	private void toggleRecord() {
		pauseRecording(!isPaused());
	}

	public final boolean isPaused() {
		return null != mRecorder && mRecorder.isPaused();
	}

	public final boolean isRecording() {
		return null != mRecorder;
	}

	public final boolean isSilent() {
		return null != mRecorder && mRecorder.isSilent();
	}

	/**
	 * Each pre-check failure shows an error and returns false before any state changes. A call
	 * while a recorder already exists returns false silently.
	 */
	protected synchronized boolean startRecorder(File file, int source, RecordProfile info) {
		if (!Permissions.canRecord(this)) {
			showError(getString(R.string.err_mic_denied));
			return false;
		}

		if (mRecorder != null) {
			return false;
		}

		// Source ids above the device's maximum are rejected as unsupported.
		if (source > MediaRecorder.getAudioSourceMax()) {
			showError(getString(R.string.err_not_supported, Preferences.getSourceName(source)));
			return false;
		}

		// check if the target directory is writable
		File dir = file.getParentFile();

		if (!dir.canWrite()) {
			showError(getString(R.string.err_dir_write_fail));
			return false;
		}

		// see if sample rate supported
		if (!RecordProfile.isValidSampleRate(info.getSampleRate())) {
			showError(getString(R.string.err_samplerate));
			return false;
		}

		// Each recording gets its own bookmarks, track and address; the last record keeps the old lists.
		mBookmarks = new ArrayList<Bookmark>();
		mLocations = new ArrayList<Record.GPSLocation>();
		mResolvedAddress = null;

		Preferences prefs = getPreferences();

		// If starting GPS, creating the encoder or starting the recorder throws, both recorder and
		// tracker are rolled back so isRecording stays false, and the exception message is shown.
		try {
			if (prefs.getGPSTagging()) {
				mGPSTracker = new LocationTracker(this, this);
				mGPSTracker.start();
			}

			IAudioEncoder encoder = createEncoder(file, info);

			mRecorder = new AdvancedAudioRecorder(file, source, info.getSampleRate(), encoder,
					prefs, this);
			mRecorder.setHandler(mRecordListener);
			mRecorder.start();
		}
		catch (Exception e) {
			Logger.log("RecordServiceBase.startRecorder", e);
			mRecorder = null;
			if (mGPSTracker != null) { mGPSTracker.stop(); mGPSTracker = null; }
			showError(e.getMessage());
			return false;
		}

		// Runs only after a successful start: announce it, refresh the shortcut notification, read
		// the visibility mode, then go foreground and start the 200 ms refresh.
		EventBus.getDefault().post(new RecordingStarted(mAnimPos));
		VoiceRecordService.checkShortcutNotification(this);
		mNotificationMode = prefs.getRecNotificationVisibility();
		showNotification();
		startUpdating();

		return true;
	}

    /**
     * Only the exact mime "audio/mp3" selects LameEncoder; any other value, including null, gets
     * AudioEncoder.
     */
    private IAudioEncoder createEncoder(File file, RecordProfile info) throws Exception {
        if ("audio/mp3".equals(info.getMime())) {
            return new LameEncoder(file, info);
        } else {
            return new AudioEncoder(file, info);
        }
    }

    /**
     * An underscore-separated timestamp from year down to seconds, so names sort by start time.
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    protected String getDefaultFN() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US);
		return df.format(mDateStart);
	}

	/**
	 * Can be called with no recording: the timer and notification are torn down anyway and
	 * everything else is skipped. GPS stops before the Record is built so the track list stops
	 * growing.
	 */
	protected void stopRecorder(boolean keep_file) {
		stopUpdating();

		removeNotification();

		if (null != mRecorder) {
			EventBus.getDefault().post(new RecordingComplete());

			if (null != mGPSTracker) {
				mGPSTracker.stop();
				mGPSTracker = null;
			}

			// Read before stop(), because the field is cleared right after.
			long time_ms = mRecorder.getTimeMS();

			File record = mRecorder.stop();
			mRecorder = null;

			// A null file leaves nothing to keep or delete, but the listener below is still told
			// the recording ended.
			if (null != record) {
				if (!keep_file) {
					record.delete();
				}
				else {
					Record rec = new Record(record);
					
					// An empty track leaves the Record without a location.
					if (!mLocations.isEmpty()) {
						rec.setLocation(mLocations);
					}

					rec.setDate(mDateStart);
					rec.setEndDate(new Date());
					rec.setLength(time_ms);
					rec.setBookmarks(mBookmarks);
					
					// A resolved address is stored at once. Otherwise a record with GPS data is
					// queued so its address can be resolved later.
					if (null != mResolvedAddress) {
						App.get().getGeoTags().put(rec,
							new GeoTagStorage.GeoTag(mResolvedAddress));
					} else if (rec.hasGPS()) {
						App.get().getGeoTags().enqueue(rec);
					}

					onRecordingFinished(rec);
				}
			}

			if (null != mRecordListener.get()) {
				mRecordListener.get().onRecordEnd();
			}
		}
	}

	// Callbacks

	protected abstract void onRecordingFinished(Record rec);

	/**
	 * May be called from the recorder's thread, so teardown and UI work are reposted to the main
	 * looper.
	 */
	@Override
	public void onRecorderError(final String message, final Throwable e) {
		Handler mainHandler = new Handler(Looper.getMainLooper());
		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				onRecorderInternalError(message, e);
			}
		};
		mainHandler.post(myRunnable);
	}

	/**
	 * Drops the recording and deletes its file. IllegalArgumentException is logged but not shown
	 * to the user; a null throwable shows the message but logs nothing.
	 */
	private synchronized void onRecorderInternalError(String message, Throwable e) {
		stopRecording(false);

		if (!(e instanceof IllegalArgumentException)) {
			showError(message);
		}

		if (null != e) {
			Logger.log("RecordServiceBase.onRecorderError", e);
		}
	}

	/**
	 * Reports the error both through UI.displayError and as a long toast.
	 */
	private void showError(String err) {
		UI.displayError(this, getString(R.string.err_record), err, null, 0);
		Toast.makeText(this, err, Toast.LENGTH_LONG).show();
	}

	/**
	 * Also hands the new weak reference to a running recorder, so a client that binds
	 * mid-recording starts receiving events.
	 */
	public void setHandler(IAudioRecorder.IRecordListener h) {
		mRecordListener = new WeakReference<>(h);
		if (null != mRecorder) {
			mRecorder.setHandler(mRecordListener);
		}
	}

	/**
	 * Created lazily on first use and then reused.
	 */
	protected Preferences getPreferences() {
		if (null == mPrefs) {
			mPrefs = new Preferences(this);
		}
		return mPrefs;
	}

	// LocationTracker.IListener

	@Override
	public void locationProviderUpdated() {
	}

	/**
	 * Every fix is appended to the track, but only the first one is geocoded. For example, fixes
	 * 1, 2 and 3 start one GPSTask, for fix 1. Because the list is reset on each start, each
	 * recording resolves its own first fix.
	 */
	@Override
	public void positionUpdated(Location loc) {
		Record.GPSLocation g = GPSCollectorService.wrapLocation(loc);
		mLocations.add(g);

		if (1 == mLocations.size()) {
			// resolve addresses for the first loc alone
			GPSTask task = new GPSTask(getApplicationContext(), this);
			task.execute(mLocations.get(0));
		}
	}

	public abstract Record.Source getSource();

	abstract int getNotificationID();

	/**
	 * Rejects a bookmark at the same millisecond as the previous one. With no recorder, getTimeMS
	 * is 0, so a first tap adds a bookmark at 0 and a second tap is refused.
	 */
	public boolean addBookmark() {
		long tmcur = getTimeMS();
		boolean res = true;

		if (!mBookmarks.isEmpty() && mBookmarks.get(mBookmarks.size() - 1).Time == tmcur) {
			Toast.makeText(this, R.string.bookmark_already, Toast.LENGTH_SHORT).show();
			res = false;
		}
		else {
			Bookmark b = new Bookmark("", tmcur);
			mBookmarks.add(b);

			showBookmarkToast(this, b);
			res = true;
		}

		return res;
	}

	/**
	 * Shows a short custom-view toast with the formatted bookmark, centred and shifted 10 px up.
	 */
	public static void showBookmarkToast(Context ctx, Bookmark b) {
		View view = LayoutInflater.from(ctx).inflate(R.layout.bookmark_tooltip, null);
		UI.setText(view, R.id.tooltipText, Formatter.formatBookmark(ctx.getResources(), b));
		Toast t = new Toast(ctx);
		t.setView(view);
		t.setDuration(Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, -10);
		t.show();
	}

	/**
	 * Does nothing here; subclasses with Bluetooth support override this and getBluetoothState.
	 */
	public void toggleBT() {
	}

	public Bluetooth.BluetoothState getBluetoothState() {
		return Bluetooth.BluetoothState.NotAvailable;
	}

	/**
	 * The notification is redrawn only while recording, since otherwise it does not exist.
	 */
	public final void setTitle(String title) {
		mTitle = title;

		if (isRecording()) {
			updateNotification(null);	// update title text in notification
		}
    }

    public final String getTitle() {
        return mTitle;
    }

    public long getTimeMS() {
        return null == mRecorder ? 0 : mRecorder.getTimeMS();
    }

    // notifications

    private Notification.Builder mNotification;
    /**
     * Created with no looper argument, so it runs on the thread that constructs the service, which
     * for a service is the main thread.
     */
    private Handler m_updateTimer = new Handler();
    /**
     * Reschedules itself before updating, so it keeps firing every 200 ms until stopUpdating
     * removes it.
     */
    private Runnable m_updater = new Runnable() {
        public void run() {
            m_updateTimer.postDelayed(m_updater, 200);
            updateTime();
        }
    };

    private void startUpdating() {
        m_updateTimer.postDelayed(m_updater, 200);
    }

    private void stopUpdating() {
        m_updateTimer.removeCallbacks(m_updater);
    }

    /**
     * Skipped while paused because the time is frozen; pause changes redraw the notification
     * themselves.
     */
    private void updateTime() {
        if (null != mNotification && !isPaused()) {
            updateNotification(null);
        }
    }

    /**
     * In None mode, any notification with this ID is cancelled and startForeground is not called.
     * Otherwise an existing builder is reused.
     */
    private void showNotification() {
		if (mNotificationMode.equals(Preferences.NotificationVisibility.None)) {
			NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.cancel(getNotificationID());
		} else {
			if (null == mNotification) {
				createNotification();
			}
			startForeground(getNotificationID(), mNotification.build());
		}

	}

	/**
	 * An ongoing, non-auto-cancelling notification whose tap brings back an existing MainActivity
	 * via CLEAR_TOP and SINGLE_TOP. On API 21 and later, Public mode is shown on the lock screen
	 * and any other shown mode is secret.
	 */
	private void createNotification() {
		// what happens when the notification item is clicked
		Intent resultIntent = new Intent(this, MainActivity.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
		mNotification = new Notification.Builder(this);
		mNotification.setAutoCancel(false);
		mNotification.setOngoing(true);
		mNotification.setSmallIcon(R.drawable.ic_status);
		mNotification.setContentIntent(resultPendingIntent);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (mNotificationMode.equals(Preferences.NotificationVisibility.Public)) {
				mNotification.setVisibility(Notification.VISIBILITY_PUBLIC);
			} else {
				mNotification.setVisibility(Notification.VISIBILITY_SECRET);
			}
		}
	}

	/**
	 * Each button uses its view id as the request code. PendingIntent matching ignores extras, so
	 * with a shared code all five commands would collapse into one intent. getClass() routes the
	 * commands to the running subclass.
	 */
	private RemoteViews recreateRemoteView() {
		// stop recording button
		Intent intStop = new Intent(this, getClass()).putExtra("command", "STOP");
		PendingIntent pendingStop = PendingIntent.getService(this, R.id.btnStop,
				intStop, 0);

		// start/pause recording button
		Intent intAudRec = new Intent(this, getClass()).putExtra("command", "REC");
		PendingIntent pendingAudRec = PendingIntent.getService(this,
				R.id.btnToggle, intAudRec, 0);

		// cancel recording button
		Intent intCancel = new Intent(this, getClass())
				.putExtra("command", "CANCEL");
		PendingIntent pendingCancel = PendingIntent.getService(this,
				R.id.btnCancel, intCancel, 0);

		// confirm discard cancel recording button
		Intent intCDOK = new Intent(this, getClass()).putExtra("command",
				"CONFIRM_DISCARD");
		PendingIntent pendingCDOK = PendingIntent.getService(this,
				R.id.btnCDOK, intCDOK, 0);

		// undo discard cancel recording button
		Intent intCDUndo = new Intent(this, getClass()).putExtra("command",
				"UNDO_DISCARD");
		PendingIntent pendingCDUndo = PendingIntent.getService(this,
				R.id.btnCDUndo, intCDUndo, 0);

		RemoteViews remoteViews = new RemoteViews(getPackageName(),
				R.layout.notification);
		remoteViews.setTextViewText(R.id.stopTitle, getTitle());

		// Set up on_remove clicklisteners
		remoteViews.setOnClickPendingIntent(R.id.btnToggle, pendingAudRec);
		remoteViews.setOnClickPendingIntent(R.id.btnStop, pendingStop);
		remoteViews.setOnClickPendingIntent(R.id.btnCancel, pendingCancel);
		remoteViews.setOnClickPendingIntent(R.id.btnCDOK, pendingCDOK);
		remoteViews.setOnClickPendingIntent(R.id.btnCDUndo, pendingCDUndo);

		int img = RecordView.getSourceIcon(getSource());
		remoteViews.setImageViewResource(R.id.imgSource, img);
		remoteViews.setImageViewResource(R.id.btnToggle,
				isPaused() ? R.drawable.ic_action_pause : R.drawable.ic_action_record);

		remoteViews.setTextViewText(R.id.stopTitle, getTitle());
		// For example, 125000 ms becomes 125 s and displays as "02:05". Minutes do not wrap at 60,
		// so 3725 s shows "62:05".
		long record_time = getTimeMS() / 1000;
		String fmt_time = String.format("%02d:%02d", record_time / 60, record_time % 60);
		remoteViews.setTextViewText(R.id.time_from, fmt_time);

		return remoteViews;
	}

	/**
	 * A null view means a fresh one is built. A passed view, such as the discard page, is used as
	 * is.
	 */
	private void updateNotification(RemoteViews remoteViews) {
		if (!mNotificationMode.equals(Preferences.NotificationVisibility.None)) {
			// check if the notification is already created
			if (null == mNotification) {
				createNotification();
			}

			RemoteViews rv = null == remoteViews ? recreateRemoteView()
					: remoteViews;

			mNotification.setContent(rv);
			NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			mgr.notify(getNotificationID(), mNotification.build());
		}
	}

	/**
	 * Clearing the builder makes the next start create one with that start's visibility mode.
	 */
	private void removeNotification() {
		stopUpdating();
		NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.cancel(getNotificationID());
		mNotification = null;
		stopForeground(true);
	}

	/**
	 * Lets clients bound in the same process call the service instance directly.
	 */
	public class LocalBinder extends Binder {
		public RecordServiceBase getService() {
			return RecordServiceBase.this;
		}
	}

	private final IBinder m_binder = new LocalBinder();

	public IBinder onBind(Intent intent) {
		return m_binder;
	}
}
