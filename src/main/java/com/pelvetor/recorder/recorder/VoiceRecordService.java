/*
 * Records voice notes from the microphone into the notes folder, on top of the recording base. A
 * start without a command picks a title from a calendar event or the start time and begins
 * recording, optionally after a Bluetooth attempt that reports back through onBluetoothDone. While
 * recording, the service watches call state to pause, stop or resume, and can silence the ringer;
 * its stopRecorder undoes each of these. Finished recordings are renamed for custom titles,
 * optionally tagged, saved and registered, and a static helper keeps a shortcut notification for
 * starting a note while no recording service runs.
 */
package com.pelvetor.recorder.recorder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.RecordUtility;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.preferences.RecordProfile;
import com.pelvetor.recorder.utility.Calendars;
import com.pelvetor.recorder.utility.OS;
import com.pelvetor.recorder.utility.tagging.ITagWriter;
import com.pelvetor.recorder.utility.tagging.TagWriterFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VoiceRecordService extends RecordServiceBase {
	private PhoneListener mCallListener;
	private Bluetooth mBluetooth;
	/**
	 * -1 means this service did not change the ringer; any other value is the mode to restore.
	 */
	private int mSavedRingerMode = -1;

	/**
	 * isUnsubscribed drops callbacks that arrive after stopRecorder has unregistered the listener.
	 */
	private class PhoneListener extends PhoneStateListener {
		public boolean isUnsubscribed = false;

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (isUnsubscribed) {
				return;
			}

			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					onRinging();
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					onCallStart();
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					onCallEnd();
					break;
			}
		}
	}

	/**
	 * Pauses only when this service did not silence the ringer, so with silent mode on, a ringing
	 * call does not pause the note.
	 */
	private void onRinging() {
		if (-1 == mSavedRingerMode) {
			pauseRecording(true);
		}
	}

	/**
	 * An answered or placed call ends the note but keeps the file.
	 */
	private void onCallStart() {
		stopRecorder(true);
		stopSelf();
		Toast.makeText(this, R.string.call_recording_interrupt, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Resumes after a call. If the recording was not paused, this only redraws the notification.
	 */
	private void onCallEnd() {
		pauseRecording(false);
	}

	public static boolean IsRunning(Context context) {
		return OS.IsRunning(context, VoiceRecordService.class);
	}

	// Helper starters

	public static void start(Context ctx, PointF centerGlobal) {
		Intent rs = new Intent(ctx, VoiceRecordService.class);
		rs.putExtra("RECORD_BTN_POS", centerGlobal);
		ctx.startService(rs);
	}

	public static void start(Context ctx) {
		ctx.startService(new Intent(ctx, VoiceRecordService.class));
	}

	// Lifecycle

	@Override
	public void onCreate() {
		super.onCreate();
		mBluetooth = new Bluetooth(this);
	}

	/**
	 * Command intents go to the base class. Anything else, including a null intent on a sticky
	 * restart, starts recording unless call recording is running, in which case the service stops.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Dispatch commands
			String cmd = intent.getStringExtra("command");

			if (null != cmd) {
				return super.onStartCommand(intent, flags, startId);
			}

			else if (intent.hasExtra("RECORD_BTN_POS")) {
				mAnimPos = intent.getParcelableExtra("RECORD_BTN_POS");
			}
		}

		// do not record when call recording in progress
		if (!CallRecordService.IsRunning(this)) {
			if (!getPreferences().getRecordBT()) {
				startRecorder();
			} else {
				connectBT();
			}
		} else {
			stopSelf();
		}
		return START_STICKY;
	}

	public void connectBT() {
		Toast.makeText(this, R.string.bt_connecting, Toast.LENGTH_SHORT).show();
		// stopRecorder shut the last one down; a new start in the same instance needs a new one.
		if (null == mBluetooth) mBluetooth = new Bluetooth(this);
		mBluetooth.connect();
	}

	public void toggleBT() {
		Bluetooth.BluetoothState state = getBluetoothState();
		// Toggling is ignored while a connection attempt is in progress, and once stopRecorder
		// has shut Bluetooth down.
		if (Bluetooth.BluetoothState.Connecting != state && null != mBluetooth) {
			if (Bluetooth.BluetoothState.Disconnected == state) {
				connectBT();
			} else {
				mBluetooth.disconnect();
			}
		}
	}

	/**
	 * After stopRecorder clears the field this reports Disconnected, not the base class's
	 * NotAvailable.
	 */
	public Bluetooth.BluetoothState getBluetoothState() {
		return null == mBluetooth ? Bluetooth.BluetoothState.Disconnected : mBluetooth.getState();
	}

	/**
	 * A note interrupted by service destruction is kept, not discarded.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		stopRecorder(true);
	}

	/**
	 * The same string is compared against the title in onRecordingFinished; because both use
	 * mDateStart, an unchanged default title matches and the file is not renamed.
	 */
	private String getDefaultTitle() {
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return df.format(mDateStart);
	}

	/**
	 * Recording starts whether or not the connection succeeded; the flag is ignored.
	 */
	public void onBluetoothDone(boolean connected) {
		if (!isRecording()) {
			startRecorder();
		}
	}

	/**
	 * mDateStart is set first because both the title and the file name derive from it.
	 */
	private synchronized void startRecorder() {
		if (isRecording()) return;
		//start recording notes
		RecordProfile info = getPreferences().getNoteRecProfile();

		mDateStart = new Date();
		String def_title = null;

		// The calendar event name is used only when the preference is on and an event is found;
		// otherwise the title falls back to the timestamp.
		if (getPreferences().getCalendarTitles()) {
			String account = App.get().getCredentials().getSelectedAccountName();
			String cal_name = Calendars.getBestEventName(this, account, mDateStart);

			if (null != cal_name) {
				def_title = cal_name;
			}
		}

		if (null == def_title) {
			def_title = getDefaultTitle();
		}

		setTitle(def_title);
		File path = App.get().getRecords().getPath(Record.Source.Note);
		//noinspection ResultOfMethodCallIgnored
		path.mkdirs();
		String fname = getDefaultFN();
		File audio = new File(path, fname + info.getExt());

		boolean started = super.startRecorder(audio, MediaRecorder.AudioSource.MIC, info);

		if (started) {
			// The call listener is registered only once per recording, and stopRecorder
			// unregisters it.
			if (null == mCallListener) {
				mCallListener = new PhoneListener();
				TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
				tm.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
			}

			if (getPreferences().getSilentModeWhileRecording()) {
				AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// The current mode is saved before silencing, so stopRecorder can restore it.
				mSavedRingerMode = mgr.getRingerMode();
				mgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
			}
		} else {
			// A failed start leaves nothing running, so the service ends.
			stopSelf();
		}
	}

	@Override
	protected void stopRecorder(boolean keep_file) {
		super.stopRecorder(keep_file);

		// stop monitoring phone calls if applicable
		if (null != mCallListener) {
			mCallListener.isUnsubscribed = true;
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			tm.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
			mCallListener = null;
		}

		// restore volume
		AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		if (-1 != mSavedRingerMode) {
			mgr.setRingerMode(mSavedRingerMode);
			mSavedRingerMode = -1;
		}

		if (null != mBluetooth) {
			mBluetooth.shutdown();
			mBluetooth = null;
		}

		checkShortcutNotification(this);
	}

	@Override
	protected void onRecordingFinished(Record rec) {
		if (null != rec) {
			String title = getTitle();
			rec.setSource(Record.Source.Note);
			rec.setTitle(title);

			String def_title = getDefaultTitle();
			if (!title.equals(def_title)) {
				File new_name_file = new File(rec.getFile().getParent(), genFileName(rec));
				RecordsFileIO.renameFile(rec, new_name_file);
			}

			// write file annotation
			if (getPreferences().getMetaTagging()) {
				writeTag(rec);
			}

			RecordsFileIO.toFile(rec);
			App.get().getRecords().onNewRecording(rec);
		}
	}

	/**
	 * Produces "[title][yyyy_MM_dd_HH_mm_ss].ext". For example, the title "Team sync" on an m4a
	 * file gives "[Team sync][" + timestamp + "].m4a", with invalid path symbols in the title
	 * replaced by "_".
	 */
	public static String genFileName(Record rec) {
		File f = rec.getFile();
		String title = OS.removeInvalidPathSymbols(rec.getTitle(), "_");
		// A record read from a tag without dates is named by its file's time.
		Date date = rec.getDate() != null ? rec.getDate() : new Date(f.lastModified());
		String date_tag = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(date);

		StringBuilder b = new StringBuilder();
		String ext = OS.getFileExtension(f);

		b.append("[").append(title).append("]").
				append("[").append(date_tag).append("]").
				append(".").append(ext);
		return b.toString();
	}

	/**
	 * Nothing is written when no tag writer matches the file name. The comment field is the time
	 * range immediately followed by the title.
	 */
	public static void writeTag(Record rec) {		// write file annotation
		String range = RecordUtility.formatTimeRange(rec);
		ITagWriter tagWriter = TagWriterFactory.getWriter(rec.getFile().getName());
		if (tagWriter != null) {
			tagWriter.write(rec.getFile(), "Pelvetor Recorder", "Memos", range+ rec.getTitle());
		}
	}

	@Override
	public Record.Source getSource() {
		return Record.Source.Note;
	}

	/**
	 * The same id 2 is used as VOICE_NOTIFICATION below, so the foreground recording notification
	 * replaces the shortcut. Once removeNotification cancels it, checkShortcutNotification can
	 * post the shortcut again.
	 */
	@Override
	int getNotificationID() {
		return 2;
	}

	/**
	 * Does nothing while this service runs. Otherwise it posts a public shortcut notification that
	 * starts the service when the preference is on and call recording is idle, and cancels it in
	 * every other case.
	 */
	public static void checkShortcutNotification(Context ctx) {
		if (VoiceRecordService.IsRunning(ctx)) {
			return;
		}

		int VOICE_NOTIFICATION = 2;
		NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		Preferences prefs = new Preferences(ctx);

		if (prefs.getShowShortcut() && !CallRecordService.IsRunning(ctx)) {
			Intent i = new Intent(ctx, VoiceRecordService.class);
			PendingIntent pIntent = PendingIntent.getService(ctx, 0, i, 0);
			RemoteViews w = new RemoteViews(
					ctx.getPackageName(),
					R.layout.minipanel);
			w.setOnClickPendingIntent(R.id.btnRecord, pIntent);

			Notification.Builder notification = new Notification.Builder(ctx);
			notification.setContent(w);
			notification.setOngoing(true);
			notification.setSmallIcon(R.drawable.ic_status);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				notification.setVisibility(Notification.VISIBILITY_PUBLIC);
			}

			mgr.notify(VOICE_NOTIFICATION, notification.build());
		} else {
			mgr.cancel(VOICE_NOTIFICATION);
		}
	}
}
