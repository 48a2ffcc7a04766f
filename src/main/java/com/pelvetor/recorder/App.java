/*
 * Application subclass that builds the app's shared stores at process start and hands them out
 * through the static get(). onCreate fills in preference defaults, turns on logging, builds the
 * Google account credential and sets the recordings root directory. It then opens state files in
 * the app's private files directory. The non-lazy accessors return objects created in onCreate, so
 * they are null until it has run, while the synchronized getters create their helpers on first
 * use.
 */
package com.pelvetor.recorder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.util.ExponentialBackOff;
import com.pelvetor.recorder.gpscollector.GPSCollectorStorage;
import com.pelvetor.recorder.importing.LongTaskService;
import com.pelvetor.recorder.model.GeoTagStorage;
import com.pelvetor.recorder.model.IgnoreStorage;
import com.pelvetor.recorder.model.RecordSourceState;
import com.pelvetor.recorder.model.RecordsStorage;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.search.TextSearch;
import com.pelvetor.recorder.recorder.VoiceRecordService;
import com.pelvetor.recorder.transcribe.TranscribeState;
import com.pelvetor.recorder.transcribe.subscription.IAP;
import com.pelvetor.recorder.utility.ContactIcons;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.TopExceptionHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class App extends MultiDexApplication {
    /**
     * Static handle returned by get(); it is null before onCreate assigns it and again after
     * onTerminate clears it.
     */
    private static App gApp = null;
    private GPSCollectorStorage mGPSCollector;
    private RecordSourceState mSourceState;
    private RecordsStorage mRecords;
    private IgnoreStorage mIgnore;
    private ContactIcons mContactIcons;
    private GeoTagStorage mGeoTag;
    private TranscribeState mTranscribe;
    private Preferences mPrefs;
    private IAP mIAP;
    private GoogleAccountCredential mCredential;
    private TextSearch mTranscribeIndex;

    @Override
    public void onCreate() {
        MultiDex.install(this);

        super.onCreate();

        // Created before anything else because updateRootDir, called further down, reaches it
        // through getRecords() and calls setPath on it.
        mRecords = new RecordsStorage(this);

        Thread.setDefaultUncaughtExceptionHandler(new TopExceptionHandler(this));

        final Context ctx = getApplicationContext();

        // The "already set" flag is shared by all files, so after the first file readAgain is true;
        // values the user already set are kept, and the settings read below see the defaults.
        PreferenceManager.setDefaultValues(ctx, "global", Context.MODE_PRIVATE, R.xml.fragment_decoder, false);
        PreferenceManager.setDefaultValues(ctx, "global", Context.MODE_PRIVATE, R.xml.fragment_exporter, true);
        PreferenceManager.setDefaultValues(ctx, "global", Context.MODE_PRIVATE, R.xml.fragment_gmail, true);
        PreferenceManager.setDefaultValues(ctx, "global", Context.MODE_PRIVATE, R.xml.fragment_drive, true);
        PreferenceManager.setDefaultValues(ctx, "global", Context.MODE_PRIVATE, R.xml.fragment_gps, true);

        // Assigned before Logger.enable, which receives gApp and would otherwise get null.
        gApp = this;

        // prepare logging
        SharedPreferences settings = ctx.getSharedPreferences("global", Context.MODE_PRIVATE);
        // This first call to getPreferences creates the cached Preferences instance that later
        // callers share.
        Logger.enable(gApp, getPreferences().getLogLevel());

        initializeCredentials();

        updateRootDir(settings);

        File root = getFilesDir();
        mIgnore = new IgnoreStorage(new File(root, "ignore.json"));
        mGeoTag = new GeoTagStorage(this, new File(root, "geotags.json"));
        mTranscribe = new TranscribeState(this, new File(root, "transcribe.json"));
        mSourceState = new RecordSourceState(new File(root, "rec_sources.bin"));
        mGPSCollector = new GPSCollectorStorage(new File(root, "gps.json"));

        checkShortcutNotification(getApplicationContext());

        // load products info
        getIAP().acquireProductsInformation();
    }

    /**
     * Always requests the Gmail scopes and adds the Drive scope unless the Drive sync interval is
     * -1, then builds an OAuth2 credential with exponential back-off for the saved account name;
     * calling it again replaces mCredential, but objects returned earlier by getCredentials stay
     * unchanged.
     */
    public void initializeCredentials() {
        Preferences prefs = new Preferences(this);
        List<String> scope = new ArrayList<>();
        scope.addAll(Arrays.asList(Defines.GMAIL_SCOPE));
        if (-1 != prefs.getGDriveSyncInterval())
            scope.addAll(Arrays.asList(Defines.GDRIVE_SCOPE));

        mCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), scope)
                .setBackOff(new ExponentialBackOff())
                .setSelectedAccountName(prefs.getAccountID());
    }

    /**
     * A missing or empty "rec_directory" is replaced by the default root and written with commit,
     * which blocks until stored, so the setting and the records storage agree on the path.
     */
    @SuppressLint("CommitPrefEdits")
    public void updateRootDir(SharedPreferences settings) {
        String path = settings.getString("rec_directory", "");
        if (path.length() == 0) {
            path = RecordsStorage.getDefaultRootDir().toString();
            settings.edit().putString("rec_directory", path).commit();
        }
        // Requires mRecords to exist, which onCreate ensures by creating it before calling this.
        getRecords().setPath(path);
    }

    @Override
    public void onTerminate() {
        gApp = null;
        super.onTerminate();
    }

    public GoogleAccountCredential getCredentials() {
        return mCredential;
    }

    public RecordsStorage getRecords() {
        return mRecords;
    }

    public IgnoreStorage getIgnore() {
        return mIgnore;
    }

    public GeoTagStorage getGeoTags() {
        return mGeoTag;
    }

    public TranscribeState getTranscribe() {
        return mTranscribe;
    }

    public GPSCollectorStorage getGPSCollector() {
        return mGPSCollector;
    }

    /**
     * The lazy getters are synchronized so that two threads asking at the same time still share
     * one instance.
     */
    synchronized public IAP getIAP() {
        if (mIAP == null)
            mIAP = new IAP(this);
        return mIAP;
    }

    /**
     * The index is rooted in the app's private files directory and created only on first request.
     */
    synchronized public TextSearch getTranscribeIndex() {
        if (mTranscribeIndex == null)
            mTranscribeIndex = new TextSearch(getFilesDir());
        return mTranscribeIndex;
    }

    public static App get() {
        return gApp;
    }

    /**
     * Static and needing only a Context: it re-checks the recording shortcut notification and
     * reschedules LongTaskService work.
     */
    public static void onBoot(Context ctx) {
        checkShortcutNotification(ctx);

        LongTaskService.reschedule(ctx);
    }

    public static void checkShortcutNotification(Context ctx) {
        VoiceRecordService.checkShortcutNotification(ctx);
    }

    public RecordSourceState getSourceState() {
        return mSourceState;
    }

    synchronized public Preferences getPreferences() {
        if (mPrefs == null)
            mPrefs = new Preferences(this);
        return mPrefs;
    }

    synchronized public ContactIcons getContactIcons() {
        if (mContactIcons == null)
            mContactIcons = new ContactIcons(this);
        return mContactIcons;
    }
}
