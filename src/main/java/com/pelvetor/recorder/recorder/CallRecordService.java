/*
 * Records phone calls from inside a service. onStartCommand registers a call-state listener and
 * reads the number and direction from intent extras. The listener starts recording when the call
 * goes off-hook and stops it when the line is idle. onRecordingFinished then either deletes a
 * recording that is too short, or renames, tags, saves and announces it. mCallNumber and
 * mDirection are shared by the intent path, the listener and the finishing step, and each keeps
 * the first value it receives. The ignore list is checked when a number arrives and again when
 * recording starts.
 */
package com.pelvetor.recorder.recorder;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.events.RecordsListUpdated;
import com.pelvetor.recorder.model.IgnoreStorage;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.RecordUtility;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.preferences.RecordProfile;
import com.pelvetor.recorder.utility.Contacts;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;
import com.pelvetor.recorder.utility.tagging.ITagWriter;
import com.pelvetor.recorder.utility.tagging.TagWriterFactory;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class CallRecordService extends RecordServiceBase {

    //region Params
    public static String sCALL_NUMBER = "CALL_NUMBER";
    public static String sCALL_DIRECTION = "CALL_DIRECTION";
    public static String sCAN_START = "CAN_START";
    //endregion

    private PhoneListener mCallListener;
    /**
     * Assigned at most once, by onNumber; used for the title, the ignore check and the
     * interlocutor lookup.
     */
    private String mCallNumber;
    /**
     * Null until an intent extra or the listener sets it; it also selects the directory the record
     * is stored in.
     */
    private Record.Source mDirection;

    public static boolean IsRunning(Context context ){
        return OS.IsRunning(context, CallRecordService.class);
    }

    public static boolean isCallActive(Context context) {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return manager.getMode() == AudioManager.MODE_IN_CALL;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents carrying a "command" extra go to the base class and skip all call setup here.
        if( intent != null ){
            String cmd = intent.getStringExtra("command");
            if( cmd != null )
                return super.onStartCommand(intent, flags, startId);
        }

        Logger.d("CallRecordService.onStartCommand");

        // The listener is registered once per service instance, so repeated start commands reuse
        // it.
        if (mCallListener == null) {
            mCallListener = new PhoneListener();
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(mCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        if( intent != null ) {
            if (intent.hasExtra(sCALL_NUMBER))
                onNumber(intent.getStringExtra(sCALL_NUMBER));

            if (intent.hasExtra(sCALL_DIRECTION)) {
                // Only the first direction is kept; an unknown value is logged and leaves the
                // direction null for the listener to decide.
                if( mDirection == null ) {
                    String direction = intent.getStringExtra(sCALL_DIRECTION);

                    if (Record.Source.CallIncoming.toString().equals(direction))
                        mDirection = Record.Source.CallIncoming;
                    else if (Record.Source.CallOutgoing.toString().equals(direction))
                        mDirection = Record.Source.CallOutgoing;
                    else
                        Logger.e("Wrong sCALL_DIRECTION: " + direction);
                }
            }
        } else {
            // A null intent is what Android delivers when it restarts a START_STICKY service, and
            // there is no call context to use, so the service stops.
            stopSelf();
            return START_NOT_STICKY;
        }

        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Logger.d("CallRecordService.onDestroy");

        super.onDestroy();
        stopRecording();

        if (mCallListener != null) {
            // The flag is set before unregistering, so callbacks that are already queued are
            // dropped.
            mCallListener.isUnsubscribed = true;
            TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(mCallListener, PhoneStateListener.LISTEN_NONE);
            mCallListener = null;
        }

        VoiceRecordService.checkShortcutNotification(this); // set/hide service notification
    }

    @Override
    protected void onRecordingFinished(Record rec){
        if( rec != null ){
            Preferences prefs = getPreferences();
            int minCallLength = prefs.getMinCallLength();
            // The minimum is in seconds and the length is compared after multiplying by 1000; with
            // a minimum of 10, a 9500 recording is deleted. A minimum of 0 keeps every recording.
            if( minCallLength > 0 && rec.getLength() < minCallLength * 1000 ){
                rec.getFile().delete(); // remove small call records
            }else {
                Set<String> pfx = prefs.getFilePrefix();
                // Starts as the raw number and becomes the contact name when one is resolved; it
                // is used only for the tag title.
                String name = mCallNumber;
                rec.setSource(mDirection);
                rec.setTitle(getTitle());

                if (mCallNumber != null) {
                    Record.Person interlocutor = RecordUtility.resolvePerson(this, mCallNumber);
                    if (interlocutor.Name != null)
                        name = interlocutor.Name;

                    rec.setInterlocutor(interlocutor);
                }

                // rename file
                File path = App.get().getRecords().getPath(mDirection);
                File new_name = new File(path, genFileName(pfx, rec));
                File recFile = rec.getFile();
                // The file is renamed only when the name differs; if renameTo fails, the record
                // keeps its old file.
                if (!new_name.equals(recFile) && recFile.renameTo(new_name))
                    rec.setFile(new_name);

                // write meta
                if (prefs.getMetaTagging())
                    writeTag(rec, name);

                // save data
                RecordsFileIO.toFile(rec);

                // make record generally visible
                App.get().getRecords().onNewRecording(rec);
                EventBus.getDefault().post(new RecordsListUpdated());
            }
        }
    }

    /**
     * Finds the contact linked to the account email and uses its name, falling back to "Me" when
     * there is no contact or no name.
     */
    private String getOwnerName() {
        String name;
        Long id = Contacts.getContactIdByEmail(this, new Preferences(this).getAccountID());
        if (id == null)
            name = "Me";
        else {
            name = Contacts.getName(this, id);
            if (name == null)
                name = "Me";
        }
        return name;
    }

    /**
     * Generate file name for rec
     */
    public static String genFileName(Set<String> pfx, Record rec) {
        // Prefix flags: "N" adds the interlocutor name and "P" adds the phone. With both set, name
        // Ann and phone 123, the result is "[Ann][123][yyyy_MM_dd_HH_mm_ss].ext".
        StringBuilder prefix = new StringBuilder();
        Record.Person interlocutor = rec.getInterlocutor();
        String number = null;

        if( interlocutor != null ){
            if( pfx.contains("N") && interlocutor.Name != null ) // show Name
                prefix.append("[").append(interlocutor.Name).append("]");
            // The phone is taken even when the name flag is off, so "P" works on its own.
            number = interlocutor.Phone;
        }

        if (pfx.contains("P") && number != null)
            prefix.append("[").append(number).append("]");

        String s;
        // With no flags matched or no interlocutor, the existing file name is kept unchanged.
        if (prefix.length() > 0) {
            // file timestamp and extension
            File f = rec.getFile();
            String ext = OS.getFileExtension(f);
            prefix.append("[").append(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(rec.getDate())).append("]").append(".").append(ext);

            // Characters that cannot appear in a path are replaced with "_".
            s = OS.removeInvalidPathSymbols(prefix.toString(), "_");
        }else
            s = rec.getFile().getName();

        return s;
    }

    private void writeTag(Record rec, String name){
        File file = rec.getFile();
        // Tagging is skipped when no writer supports the file type.
        ITagWriter writer = TagWriterFactory.getWriter(file);
        if (writer != null) {
            String owner = getOwnerName();
            String range = RecordUtility.formatTimeRange(rec);

            StringBuilder tag_title = new StringBuilder(range);
            tag_title.append(owner);
            // Right arrow for outgoing calls; any other direction, including null, gets a left
            // arrow.
            if (Record.Source.CallOutgoing == mDirection)
                tag_title.append(" \u2192 "); // arrow →
            else
                tag_title.append(" \u2190 "); // arrow ←
            tag_title.append(name);

            writer.write(file, "Pelvetor Recorder", "Calls", tag_title.toString());
        }
    }

    @Override
    public Record.Source getSource() {
        return mDirection;
    }

    private void onNumber(String callNumber) {
        // Accepts only the first non-empty number. An ignored number that arrives during a
        // recording discards it. If nothing is recording yet, the ignored number is still stored,
        // so startRecording later stops the service.
        if( callNumber != null && !callNumber.isEmpty() && mCallNumber == null ) { // check not yet initialized
            if (isIgnored(callNumber) && isRecording())
                discardAndStop();
            else {
                mCallNumber = callNumber;

                Contacts.Contact contact = Contacts.getDetails(this, mCallNumber, Contacts.ImageType.none);
                if (contact != null && contact.name != null)
                    setTitle(contact.name);
                else
                    setTitle(mCallNumber);
            }
        }
    }

    private class PhoneListener extends PhoneStateListener {
        public boolean isUnsubscribed = false;

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Events after unsubscribing are ignored.
            if( isUnsubscribed )                                                                    // ignore events after unsubscribing
                return;

            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:                                              // call ended
                    Logger.d("CallRecordService CALL_STATE_IDLE");
                    if (isRecording())
                        stopRecording();
                    break;

                case TelephonyManager.CALL_STATE_RINGING:                                           // new call, not answered yet
                    Logger.d("CallRecordService CALL_STATE_RINGING");
                    // A second call ringing during a recording does not overwrite the current
                    // number or direction.
                    if (!isRecording()) {
                        onNumber(incomingNumber);
                        mDirection = Record.Source.CallIncoming;
                    }
                    break;

                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.d("CallRecordService CALL_STATE_OFFHOOK");
                    // Off-hook with no ringing seen before means the call was outgoing.
                    if (mDirection == null)
                        mDirection = Record.Source.CallOutgoing;

                    // The number may be empty for outgoing calls; onNumber ignores that and keeps
                    // any earlier value.
                    onNumber(incomingNumber);                                                       // if ringing missed / outgoing

                    Logger.d("onCallStateChanged startRecording");
                    startRecording();
                    break;
           }
        }
    }

    /**
     * A repeated off-hook while already recording only rechecks the ignore rule; it does not start
     * a second recording.
     */
    private synchronized void startRecording() {
        boolean ignore = isIgnored(mCallNumber);
        if (isRecording()) {
            if (ignore)
                discardAndStop(); // discard current record since ignored
        } else {
            // An ignored call never starts recording; the service stops instead.
            if( ignore )
                stopSelf();
            else {
                RecordProfile profile = getPreferences().getCallRecProfile();
                int source = getPreferences().getCallRecSource();

                mDateStart = new Date();

                String fn = getDefaultFN();
                File path = App.get().getRecords().getPath(mDirection);
                // Creates the direction-specific directory before the recorder opens the file.
                path.mkdirs();
                File file = new File(path, fn + profile.getExt());
                // If the recorder cannot start, the service stops instead of waiting idle.
                if (!super.startRecorder(file, source, profile)) // try to start recording
                    stopSelf();  // stop self if unable to start recorder
            }
        }
    }

    /**
     * Whether the number belongs to a contact affects which ignore rule applies; a null or empty
     * number is never ignored.
     */
    private boolean isIgnored(String number) {
        boolean isContact = false;
        if( number != null && !number.isEmpty() ){
            isContact = Contacts.getContactIdByPhone(this, number) != null;
            IgnoreStorage.Action action = App.get().getIgnore().get(number, isContact);
            return action.equals(IgnoreStorage.Action.DontRecord);
        }

        return false;
    }

    private void discardAndStop() {
        // Passing false to stopRecorder is the discard path, as opposed to stopRecording(true)
        // used when a call ends normally.
        stopRecorder(false);
        stopSelf();
    }

    private void stopRecording() {
        super.stopRecording(true);
    }

    @Override
    int getNotificationID() {
        return 1;
    }
}
