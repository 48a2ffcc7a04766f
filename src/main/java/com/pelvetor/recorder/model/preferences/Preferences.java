/*
 * Reads and writes the app's settings in the "global" preferences file and turns each stored form
 * into a typed value. Most list settings are stored as text and read through getInt or getEnum.
 * The log level and earphone flag are stored as a real int and boolean, and the file prefix as a
 * string set. The key constants are public so settings screens and change listeners can match
 * them. Each getter holds its own default, and the few setters write back with apply().
 */
package com.pelvetor.recorder.model.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.MediaRecorder;
import android.util.TypedValue;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Typed access to the "global" settings file, the one the settings screens, App and Permissions
 * use. Nothing is cached: every getter reads the stored value, so one instance can live for the
 * whole process. List settings are stored as strings and enums by name; a value that does not
 * parse gives the default.
 */
public class Preferences {
    /**
     * The constant names are the stored values, for this and the enums below: renaming a constant
     * makes saved settings fall back to the default.
     */
    public enum LocationDisplay { none, map, pano }

    /**
     * Private is the platform default visibility.
     */
    public enum NotificationVisibility { Public, Private, Secret, None }

    /**
     * lvl30 defers work below 30% battery; charging runs it only while charging.
     */
    public enum BaterySaving { none, lvl30, charging }

    /**
     * Transcript uploads the transcript only; All uploads the audio too.
     */
    public enum UploadType { All, Transcript }

    /**
     * These strings are the names saved in the file, so changing one orphans the saved value and
     * brings back the default.
     */
    public static final String KEY_LOG_LEVEL = "debug_log_level";
    public static final String KEY_ACCOUNT_ID = "account_id";
    public static final String KEY_PLAYBACK_AUTOSTART = "playback_autostart";
    public static final String KEY_EARPHONE = "playback_earphone";
    public static final String KEY_LOCATION_DISPLAY = "location_display";
    public static final String KEY_TRANSCRIPT_FONT_SIZE = "transcript_font_size";
    public static final String KEY_TRANSCRIPT_MODE_NOTES = "transcript_mode_notes";
    public static final String KEY_TRANSCRIPT_MODE_CALLS = "transcript_mode_calls";
    /**
     * These two keys also decide which default getRecProfile uses.
     */
    public static final String KEY_CALL_PROFILE = "call_recording_profile";
    public static final String KEY_NOTE_PROFILE = "voice_recording_profile";
    public static final String KEY_CALL_SOURCE = "call_recording_source";
    public static final String KEY_CALL_MIN_LENGTH = "call_min_length";
    public static final String KEY_FILE_PREFIX = "call_file_prefix";
    public static final String KEY_META_TAGGING = "meta_tagging";
    public static final String KEY_GPS_TAGGING = "record_gps_tracks";
    public static final String KEY_CALENDAR_TITLES = "record_calendar_integration";
    public static final String KEY_SHOW_SHORTCUT = "notes_show_notification";
    public static final String KEY_RECORD_CALLS = "call_recording_enabled";
    public static final String KEY_RECORD_BT = "record_bluetooth";
    public static final String KEY_SILENT_MODE = "notes_silent_mode";
    public static final String KEY_REC_NOTIFICATION = "rec_notification_visibility";
    public static final String KEY_IMPORT_DIRECTORY = "import_directory";
    public static final String KEY_IMPORT_INTERVAL = "import_frequency";
    public static final String KEY_IMPORT_NOTIFICATION = "import_notification_visibility";
    public static final String KEY_CALL_SYNC_INTERVAL = "calls_sync_frequency";
    public static final String KEY_SMS_SYNC_INTERVAL = "sms_sync_frequency";
    public static final String KEY_EVERNOTE_SYNC_INTERVAL = "evernote_sync_frequency";
    public static final String KEY_DROPBOX_SYNC_INTERVAL = "dropbox_sync_frequency";
    public static final String KEY_GDRIVE_SYNC_INTERVAL = "gdrive_sync_frequency";
    public static final String KEY_SYNC_NETWORK = "sync_network";
    public static final String KEY_BATTERY_SAVING = "sync_battery_saving";
    public static final String KEY_DELAY_UPLOAD = "sync_delay_upload";
    public static final String KEY_UPLOAD_NOTIFICATION = "sync_notification_visibility";
    public static final String KEY_MARK_AS_READ = "gmail_mark_as_read";
    public static final String KEY_SIGNATURE = "gmail_signature";
    /**
     * Only a prefix: getRecordsIMAP appends a Record.Source name, giving keys such as
     * gmail_folder_CallIncoming.
     */
    public static final String KEY_RECORDS_IMAP_PREFIX = "gmail_folder_";
    public static final String KEY_SMS_IMAP = "gmail_folder_sms";
    public static final String KEY_REFERENCE_UID = "reference_uid";
    public static final String KEY_EVERNOTE_UPLOAD_TYPE = "evernote_upload_type";
    public static final String KEY_EVERNOTE_TAGS = "evernote_tags";
    public static final String KEY_EVERNOTE_NOTEBOOK = "evernote_notebook";
    public static final String KEY_GDRIVE_UPLOAD_TYPE = "gdrive_upload_type";
    public static final String KEY_DROPBOX_UPLOAD_TYPE = "dropbox_upload_type";
    public static final String KEY_RECORDS_LIFETIME = "records_lifetime";
    public static final String KEY_DELETE_UPLOADED_ONLY = "records_delete_uploaded_only";
    public static final String KEY_TRANSCRIBE_ENABLED = "transcribe_enabled";
    public static final String KEY_TRANSCRIBE_NOTES = "transcribe_notes";
    public static final String KEY_TRANSCRIBE_NOTIFY = "transcribe_notify";
    public static final String KEY_TRANSCRIBE_LANGUAGE = "transcribe_language";
    // Hidden address settings, no screen: tests point them at this machine.
    public static final String KEY_TRANSCRIBE_SERVERS = "transcribe_servers";
    public static final String KEY_CONNECTIVITY_PROBE_URL = "connectivity_probe_url";
    public static final String KEY_EVERNOTE_PROBE_URL = "evernote_probe_url";
    public static final String KEY_DROPBOX_PROBE_URL = "dropbox_probe_url";
    public static final String KEY_GDRIVE_ROOT_URL = "gdrive_root_url";
    public static final String KEY_IMAP_HOST = "imap_host";
    /**
     * Stored as text like the other list values, and read through getInt.
     */
    public static final String KEY_IMAP_PORT = "imap_port";
    public static final String KEY_IMAP_PROTOCOL = "imap_protocol";

    /**
     * Names of the MediaRecorder.AudioSource constants, indexed by value.
     */
    private static final String[] sSourceNames = {
            "DEFAULT", "MIC", "VOICE_UPLINK", "VOICE_DOWNLINK", "VOICE_CALL", "CAMCORDER",
            "VOICE_RECOGNITION", "VOICE_COMMUNICATION", "REMOTE_SUBMIX", "UNPROCESSED",
            "VOICE_PERFORMANCE"
    };

    private final SharedPreferences mSettings;

    /**
     * A null context (a detached fragment's activity) falls back to the application.
     */
    public Preferences(Context ctx) {
        // Only the application context is used, so the instance holds no reference to an activity.
        Context context = ctx != null ? ctx.getApplicationContext() : App.get();
        mSettings = context.getSharedPreferences("global", Context.MODE_PRIVATE);
    }

    /**
     * Values outside the table come back as their decimal text; for example, 42 gives "42" and -1
     * gives "-1".
     */
    public static String getSourceName(int audioSource) {
        if (audioSource >= 0 && audioSource < sSourceNames.length)
            return sSourceNames[audioSource];
        return String.valueOf(audioSource);
    }

    /**
     * The default is passed as text and parsed back, so a missing key gives def and text such as
     * "abc" also gives def. The entry must be stored as a string; SharedPreferences throws
     * ClassCastException for an entry of another type, and that is not caught here.
     */
    private int getInt(String key, int def) {
        try {
            return Integer.parseInt(mSettings.getString(key, String.valueOf(def)));
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * def supplies both the enum class and the default name, so it must not be null. The lookup is
     * case-sensitive: a stored "Map" for LocationDisplay fails and returns map.
     */
    private <T extends Enum<T>> T getEnum(String key, T def) {
        try {
            return Enum.valueOf(def.getDeclaringClass(), mSettings.getString(key, def.name()));
        } catch (IllegalArgumentException e) {
            return def;
        }
    }

    /**
     * Thin wrappers that give each getter one place to read its key; neither guards against an
     * entry of another type.
     */
    private boolean getBoolean(String key, boolean def) {
        return mSettings.getBoolean(key, def);
    }

    private String getString(String key, String def) {
        return mSettings.getString(key, def);
    }

    /**
     * apply() updates the in-memory value at once and writes to disk in the background, so the
     * next getter already sees the new value.
     */
    private void putString(String key, String value) {
        mSettings.edit().putString(key, value).apply();
    }

    /**
     * An int, as DebugLogPreference stores it: 3 debug .. 6 errors, 7 off.
     */
    public int getLogLevel() {
        // Read with the SharedPreferences int getter, not getInt above, because this entry is
        // stored as a real int; 6 is the default.
        return mSettings.getInt(KEY_LOG_LEVEL, 6);
    }

    public void setLogLevel(int level) {
        mSettings.edit().putInt(KEY_LOG_LEVEL, level).apply();
    }

    public String getAccountID() {
        // Null until an account is picked, and AuthHandler treats null as no account.
        return getString(KEY_ACCOUNT_ID, null);
    }

    public void setAccountID(String accountID) {
        putString(KEY_ACCOUNT_ID, accountID);
    }

    public boolean getPlaybackAutostart() {
        return getBoolean(KEY_PLAYBACK_AUTOSTART, true);
    }

    /**
     * True plays through the earpiece.
     */
    public boolean getEarphone() {
        return getBoolean(KEY_EARPHONE, false);
    }

    public void setEarphone(boolean earphone) {
        mSettings.edit().putBoolean(KEY_EARPHONE, earphone).apply();
    }

    public LocationDisplay getLocationDisplay() {
        return getEnum(KEY_LOCATION_DISPLAY, LocationDisplay.map);
    }

    /**
     * The setting is in sp; the result is in pixels.
     */
    public float getTranscriptFontSize(Resources res) {
        // Stored text that is not a float falls back to 16 sp, the same as a missing key. Example:
        // 16 sp at font scale 1.0 and density 2.0 gives 32 px.
        float sp;
        try {
            sp = Float.parseFloat(getString(KEY_TRANSCRIPT_FONT_SIZE, "16"));
        } catch (NumberFormatException e) {
            sp = 16;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res.getDisplayMetrics());
    }

    /**
     * Never null: unknown values give flow.
     */
    public Transcription.TranscriptDisplayMode getTranscriptDefaultDisplayMode(Record.Source source) {
        // Notes and calls have separate settings with different defaults, and every source other
        // than Note uses the calls setting.
        String value = Record.Source.Note == source
                ? getString(KEY_TRANSCRIPT_MODE_NOTES, "flow")
                : getString(KEY_TRANSCRIPT_MODE_CALLS, "dia");
        return Transcription.TranscriptDisplayMode.fromString(value);
    }

    /**
     * RecordProfile.fromString parses the stored text, or the default for the key when nothing is
     * stored.
     */
    public RecordProfile getRecProfile(String key) {
        // Only KEY_CALL_PROFILE selects the call default; any other key, not just
        // KEY_NOTE_PROFILE, gets the note default.
        String def = KEY_CALL_PROFILE.equals(key) ? RecordProfile.DEFAULT_CALL : RecordProfile.DEFAULT_NOTE;
        return RecordProfile.fromString(getString(key, def));
    }

    public RecordProfile getCallRecProfile() {
        return getRecProfile(KEY_CALL_PROFILE);
    }

    public RecordProfile getNoteRecProfile() {
        return getRecProfile(KEY_NOTE_PROFILE);
    }

    /**
     * A MediaRecorder.AudioSource value, MIC by default.
     */
    public int getCallRecSource() {
        return getInt(KEY_CALL_SOURCE, MediaRecorder.AudioSource.MIC);
    }

    /**
     * In seconds; 0 or less keeps every call.
     */
    public int getMinCallLength() {
        return getInt(KEY_CALL_MIN_LENGTH, 0);
    }

    /**
     * "N" puts the name and "P" the phone number into call file names.
     */
    public Set<String> getFilePrefix() {
        // A new default set is built on each call, so callers never share it. A set returned from
        // storage must not be modified.
        return mSettings.getStringSet(KEY_FILE_PREFIX, new HashSet<>(Arrays.asList("N", "P")));
    }

    public boolean getMetaTagging() {
        return getBoolean(KEY_META_TAGGING, true);
    }

    public boolean getGPSTagging() {
        return getBoolean(KEY_GPS_TAGGING, false);
    }

    public boolean getCalendarTitles() {
        return getBoolean(KEY_CALENDAR_TITLES, false);
    }

    public boolean getShowShortcut() {
        return getBoolean(KEY_SHOW_SHORTCUT, false);
    }

    public boolean getRecordCalls() {
        return getBoolean(KEY_RECORD_CALLS, false);
    }

    public boolean getRecordBT() {
        return getBoolean(KEY_RECORD_BT, false);
    }

    public boolean getSilentModeWhileRecording() {
        return getBoolean(KEY_SILENT_MODE, false);
    }

    public NotificationVisibility getRecNotificationVisibility() {
        return getEnum(KEY_REC_NOTIFICATION, NotificationVisibility.Public);
    }

    /**
     * Null or empty when no import folder is chosen.
     */
    public String getImportDirectory() {
        return getString(KEY_IMPORT_DIRECTORY, null);
    }

    /**
     * Intervals are in seconds; -1 is off.
     */
    public int getImportInterval() {
        // A missing or unparsable value gives -1, so import stays off until it is set.
        return getInt(KEY_IMPORT_INTERVAL, -1);
    }

    public NotificationVisibility getImportNotificationVisibility() {
        return getEnum(KEY_IMPORT_NOTIFICATION, NotificationVisibility.Public);
    }

    public int getCallSyncInterval() {
        return getInt(KEY_CALL_SYNC_INTERVAL, -1);
    }

    public int getSMSSyncInterval() {
        return getInt(KEY_SMS_SYNC_INTERVAL, -1);
    }

    public int getEvernoteSyncInterval() {
        return getInt(KEY_EVERNOTE_SYNC_INTERVAL, -1);
    }

    public int getDropboxSyncInterval() {
        return getInt(KEY_DROPBOX_SYNC_INTERVAL, -1);
    }

    public int getGDriveSyncInterval() {
        return getInt(KEY_GDRIVE_SYNC_INTERVAL, -1);
    }

    /**
     * The network setting is "any" or "wifi".
     */
    public boolean getWiFiOnly() {
        // Any stored value other than exactly "wifi" allows every network.
        return "wifi".equals(getString(KEY_SYNC_NETWORK, "any"));
    }

    public BaterySaving getBatterySaving() {
        return getEnum(KEY_BATTERY_SAVING, BaterySaving.none);
    }

    /**
     * Holds back uploads of records queued for transcription.
     */
    public boolean getDelayUpload() {
        return getBoolean(KEY_DELAY_UPLOAD, true);
    }

    public NotificationVisibility getUploadNotificationVisibility() {
        return getEnum(KEY_UPLOAD_NOTIFICATION, NotificationVisibility.Public);
    }

    public boolean getMarkAsRead() {
        return getBoolean(KEY_MARK_AS_READ, true);
    }

    public boolean appendSignature() {
        return getBoolean(KEY_SIGNATURE, true);
    }

    /**
     * One folder per source; the defaults hold neither '/' nor '.', the folder separators of the
     * mail servers.
     */
    public String getRecordsIMAP(Record.Source source) {
        // Example: CallOutgoing reads gmail_folder_CallOutgoing and falls back to
        // Pelvetor-Outgoing. Every source other than the two call kinds falls back to
        // Pelvetor-Notes.
        String def;
        // source must not be null; a switch on a null enum throws NullPointerException.
        switch (source) {
            case CallIncoming:
                def = "Pelvetor-Incoming";
                break;
            case CallOutgoing:
                def = "Pelvetor-Outgoing";
                break;
            default:
                def = "Pelvetor-Notes";
                break;
        }
        return getString(KEY_RECORDS_IMAP_PREFIX + source.name(), def);
    }

    public String getSmsIMAP() {
        return getString(KEY_SMS_IMAP, "Pelvetor-SMS");
    }

    public String getReferenceUid() {
        // Null while no value is stored.
        return getString(KEY_REFERENCE_UID, null);
    }

    public void setReferenceUid(String uid) {
        putString(KEY_REFERENCE_UID, uid);
    }

    public UploadType getEvernoteUploadType() {
        return getEnum(KEY_EVERNOTE_UPLOAD_TYPE, UploadType.All);
    }

    public boolean getEvernoteTags() {
        return getBoolean(KEY_EVERNOTE_TAGS, true);
    }

    /**
     * "" is the default notebook.
     */
    public String getEvernoteNotebook() {
        return getString(KEY_EVERNOTE_NOTEBOOK, "");
    }

    public UploadType getGDriveUploadType() {
        return getEnum(KEY_GDRIVE_UPLOAD_TYPE, UploadType.All);
    }

    public UploadType getDropboxUploadType() {
        return getEnum(KEY_DROPBOX_UPLOAD_TYPE, UploadType.All);
    }

    /**
     * In days; -1 never deletes.
     */
    public int getDeleteOldRecordsIntervalDays() {
        // Read as text like the intervals, so a value that is not a number also gives -1.
        return getInt(KEY_RECORDS_LIFETIME, -1);
    }

    public boolean getDeleteOldUploadedOnly() {
        return getBoolean(KEY_DELETE_UPLOADED_ONLY, true);
    }

    public boolean getTranscribeEnabled() {
        return getBoolean(KEY_TRANSCRIBE_ENABLED, true);
    }

    public boolean getTranscribeNotesEnabled() {
        return getBoolean(KEY_TRANSCRIBE_NOTES, true);
    }

    public boolean getNotifyTranscribeReady() {
        return getBoolean(KEY_TRANSCRIBE_NOTIFY, true);
    }

    /**
     * A BCP-47 tag; empty means the device language.
     */
    public String getTranscribeLanguage(Context ctx) {
        // An empty stored value and a missing key both fall back to the device locale; for
        // example, English (United States) gives "en-US".
        String language = getString(KEY_TRANSCRIBE_LANGUAGE, "");
        if (language.isEmpty()) {
            Locale locale = ctx.getResources().getConfiguration().locale;
            language = locale.toLanguageTag();
        }
        return language;
    }

    /**
     * Comma-separated base URLs; empty gives def.
     */
    public String[] getTranscribeServers(String[] def) {
        // Example: " a , b " is trimmed to "a , b" and split into "a" and "b". Empty entries are
        // kept, so "a,,b" gives three items, and a value of only spaces returns def.
        String servers = getString(KEY_TRANSCRIBE_SERVERS, "");
        if (servers.trim().isEmpty())
            return def;
        return servers.trim().split("\\s*,\\s*");
    }

    public String getConnectivityProbeUrl() {
        // This getter and the other address getters return the stored text unchanged, with no
        // check that it forms a URL.
        return getString(KEY_CONNECTIVITY_PROBE_URL, "https://recorder.example/");
    }

    public String getEvernoteProbeUrl() {
        return getString(KEY_EVERNOTE_PROBE_URL, "https://evernote.com/");
    }

    public String getDropboxProbeUrl() {
        return getString(KEY_DROPBOX_PROBE_URL, "https://www.dropbox.com/");
    }

    public String getGDriveRootUrl() {
        return getString(KEY_GDRIVE_ROOT_URL, "https://www.googleapis.com/");
    }

    public String getImapHost() {
        return getString(KEY_IMAP_HOST, "imap.gmail.com");
    }

    public int getImapPort() {
        // 993 is the standard port for IMAP over TLS, matching the "imaps" default protocol;
        // MailSyncTask connects with host, port and protocol together.
        return getInt(KEY_IMAP_PORT, 993);
    }

    public String getImapProtocol() {
        // MailSyncTask also builds the mail.<protocol>.auth.mechanisms property name from this
        // value and asks the session for a store of this name, so it must be a protocol the mail
        // library knows.
        return getString(KEY_IMAP_PROTOCOL, "imaps");
    }
}
