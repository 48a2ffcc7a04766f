/*
 * Wraps the Dropbox core API client for the Android app. A single static DropboxAPI is built on
 * first construction, and its session is restored from the access token kept in private shared
 * preferences. login() starts the OAuth2 flow from an activity, and completeAuth() is called
 * afterwards to store the token and post a DropboxAccountChanged event. upload() writes an
 * optional HTML transcript and then the recording file into a remote folder. It returns the
 * resulting paths and revisions.
 */
package com.pelvetor.recorder.cloud.dropbox;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AppKeyPair;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.pelvetor.recorder.events.DropboxAccountChanged;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.upload.SyncDataDropbox;
import com.pelvetor.recorder.transcribe.format.Formatter;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import lombok.val;

import org.greenrobot.eventbus.EventBus;

public class Dropbox {
    private final Context mCtx;
    /**
     * Static, so the session and its linked token are shared by every Dropbox instance in the
     * process.
     */
    private static DropboxAPI<AndroidAuthSession> mApi;

    public Dropbox(Context ctx) {
        this.mCtx = ctx;
        // Class-level lock so concurrent constructors build only one client.
        synchronized (Dropbox.class) {
            if (null == mApi)
                mApi = new DropboxAPI<>(buildSession());
        }
    }

    public void login(Activity activity) {
        mApi.getSession().startOAuth2Authentication(activity);
    }

    public void completeAuth() {
        AndroidAuthSession session = mApi.getSession();
        // Does nothing unless the session reports a successful authentication, so no event is
        // posted in that case.
        if (session.authenticationSuccessful()) {
            try {
                session.finishAuthentication();
                storeAuth(session);
                EventBus.getDefault().post(new DropboxAccountChanged(true));
            } catch (IllegalStateException ex) {
                Logger.log("Dropbox: Error authenticating", ex);
                // A failure to finish authentication is reported with a false event so listeners
                // can update their account state.
                EventBus.getDefault().post(new DropboxAccountChanged(false));
            }
        }
    }

    public void logout() {
        // Unlinks the session and clears the whole preferences file, after which isLoggedIn
        // returns false.
        mApi.getSession().unlink();
        clearKeys();
    }

    public boolean isLoggedIn() {
        SharedPreferences prefs = getPreferences();
        String key = prefs.getString("ACCESS_KEY", null);
        String secret = prefs.getString("ACCESS_SECRET", null);
        // Reads only the stored preferences, not the live session, and both values must be
        // non-empty.
        return !Strings.isNullOrEmpty(key) && !Strings.isNullOrEmpty(secret);
    }

    private SharedPreferences getPreferences() {
        return mCtx.getSharedPreferences("dropbox.prefs", Context.MODE_PRIVATE);
    }

    private void loadAuth(AndroidAuthSession session) {
        val prefs = getPreferences();
        String key = prefs.getString("ACCESS_KEY", null);
        String secret = prefs.getString("ACCESS_SECRET", null);
        if (Strings.isNullOrEmpty(key) || Strings.isNullOrEmpty(secret)) return;
        // Only the stored secret is given to the session as the OAuth2 token.
        session.setOAuth2AccessToken(secret);
    }

    private void storeAuth(AndroidAuthSession session) {
        // Store the OAuth 2 access token, if there is one.
        String oauth2AccessToken = session.getOAuth2AccessToken();
        if (null != oauth2AccessToken) {
            val prefs = getPreferences().edit();
            // The key entry holds a fixed marker value, and the secret entry holds the token.
            prefs.putString("ACCESS_KEY", "oauth2:");
            prefs.putString("ACCESS_SECRET", oauth2AccessToken);
            prefs.apply();
        }
    }

    private void clearKeys() {
        getPreferences().edit().clear().apply();
    }

    private AndroidAuthSession buildSession() {
        AppKeyPair appKeyPair = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
        loadAuth(session);
        return session;
    }

    public SyncDataDropbox upload(
            Record rec, Preferences.UploadType mUploadType, String folder, Resources resources) {
        File file = rec.getFile();
        // A missing recording yields null, and no transcript is uploaded.
        if (!file.exists()) return null;
        SyncDataDropbox res = new SyncDataDropbox();
        if (rec.hasTranscription()) {
            // A failed transcript upload is only logged, leaving the transcript fields of the
            // result unset while the recording upload still proceeds.
            String html = Formatter.formatHTML(rec, resources);
            byte[] bytes = html.getBytes();
            try (ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes)) {
                String baseName = OS.getFileNameNoExtension(file) + ".html";
                // Overwrites any existing file at that path, and the null argument means no
                // progress listener.
                DropboxAPI.Entry response = mApi.putFileOverwrite(
                        folder + "/" + baseName
                        , inputStream
                        , bytes.length, null);
                res.TranscriptFile = response.path;
                res.TranscriptRevision = response.rev;
            } catch (IOException | DropboxException ex) {
                Logger.log("Dropbox: upload transcription ", ex);
            }
        }
        // For transcript-only uploads the result is returned even when no transcript was written.
        if (Preferences.UploadType.Transcript.equals(mUploadType)) return res;
        try (FileInputStream inputStream = new FileInputStream(file)) {
            String baseName = file.getName();
            DropboxAPI.Entry response = mApi.putFileOverwrite(
                    folder + "/" + baseName
                    , inputStream
                    , file.length(), null);
            res.File = response.path;
            res.Revision = response.rev;
        } catch (IOException | DropboxException ex) {
            Logger.log("Dropbox: upload file ", ex);
            // A failed recording upload discards the whole result, including any transcript path
            // already set.
            return null;
        }
        return res;
    }
}
