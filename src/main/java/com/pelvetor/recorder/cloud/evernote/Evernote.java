/*
 * Wraps one shared Evernote SDK session to create notes from recordings and to find notebooks by
 * name. The constructor reuses the process-wide session or builds and registers one, and every
 * other method works through that session, returning early when the user is not logged in. upload
 * builds a note with an optional audio resource, record metadata, an optional source tag and ENML
 * content made of the user's note, the HTML transcript and a media reference, then creates it
 * synchronously and returns its GUID. getNotebookGuid finds a notebook by exact name or creates
 * it, queryNotebooks lists notebooks asynchronously through a callback, and login starts
 * authentication from an Activity.
 */
package com.pelvetor.recorder.cloud.evernote;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.android.EvernoteUtil;
import com.evernote.client.android.asyncclient.EvernoteCallback;
import com.evernote.client.android.asyncclient.EvernoteNoteStoreClient;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.LazyMap;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.NoteAttributes;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.edam.type.ResourceAttributes;
import com.evernote.thrift.TException;
import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.model.GeoTagStorage;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.transcribe.format.HTMLFormatter;
import com.pelvetor.recorder.utility.Formatter;
import com.pelvetor.recorder.utility.Logger;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class Evernote {
    private static final EvernoteSession.EvernoteService EVERNOTE_SERVICE = EvernoteSession.EvernoteService.PRODUCTION;

    private static final String TAG = "Evernote";

    private static final String CONSUMER_KEY = "YOUR_CONSUMER_KEY";
    private static final String CONSUMER_SECRET = "YOUR_CONSUMER_SECRET";

    private EvernoteSession mEvernoteSession;

    public Evernote(Context context) {
        // Reusing the existing singleton keeps repeated constructions from building new sessions;
        // asSingleton registers the built session so later getInstance calls, including the one in
        // upload, return it.
        mEvernoteSession = EvernoteSession.getInstance();

        if (mEvernoteSession == null) {
            mEvernoteSession = new EvernoteSession.Builder(context)
                .setEvernoteService(EVERNOTE_SERVICE)
                .setSupportAppLinkedNotebooks(false)
                .setForceAuthenticationInThirdPartyApp(false)
                .build(CONSUMER_KEY, CONSUMER_SECRET)
                .asSingleton();
        }
    }

    /**
     * Returns the created note's GUID, or null when logged out or on I/O, not-found or Thrift
     * failures; user and system errors are logged and rethrown so callers can act on their error
     * codes.
     */
    public String upload(Record record, Preferences.UploadType type, String notebookGuid, boolean evernoteTags) throws EDAMUserException, EDAMSystemException {
        if (!mEvernoteSession.isLoggedIn())
            return null;

        InputStream inputStream = null;
        EvernoteNoteStoreClient noteStoreClient = EvernoteSession.getInstance().getEvernoteClientFactory().getNoteStoreClient();
        try {
            Note note = new Note();
            Resource r = null;
            // Audio is attached for every upload type except Transcript, so a Transcript upload
            // carries only text.
            if (Preferences.UploadType.Transcript != type) {
                inputStream = new BufferedInputStream(new FileInputStream(record.getFile()));
                // Hashing consumes the buffered stream, which is closed in the finally block;
                // FileData is given the file itself for the actual upload.
                byte[] hash = EvernoteUtil.hash(inputStream);
                FileData data = new FileData(hash, record.getFile());
                ResourceAttributes attributes = new ResourceAttributes();
                attributes.setFileName(record.getFile().getName());
                r = new Resource();
                r.setData(data);
                r.setMime("audio/mpeg");
                r.setAttributes(attributes);
                note.addToResources(r);
            }

            note.setTitle(record.getTitle());
            note.setCreated(record.getDate().getTime());
            note.setUpdated(record.getModifiedDate().getTime());
            // A null or empty GUID leaves the notebook unset, so the server places the note in the
            // account's default notebook.
            if (!Strings.isNullOrEmpty(notebookGuid))
                note.setNotebookGuid(notebookGuid);

            NoteAttributes attribs = new NoteAttributes();
            attribs.setSourceApplication("Pelvetor Recorder");
            // A fresh attributes object may have no application-data map, so one is created and
            // attached before the UUID is stored in it.
            LazyMap d = attribs.getApplicationData();
            if (d == null) {
                d = new LazyMap();
                attribs.setApplicationData(d);
            }
            // Stores the record's UUID in the note so the note can be matched back to its
            // recording.
            d.putToFullMap("X-Pelvetor-RecordUUID", record.getUUID().toString());
            GeoTagStorage map = App.get().getGeoTags();
            GeoTagStorage.GeoTag geo = map.get(record);
            if (geo != null)
                attribs.setPlaceName(geo.toString());
            // Only the first stored GPS fix is used for the note's coordinates.
            if (record.hasGPS()) {
                Record.GPSLocation gps = record.getLocation().get(0);
                attribs.setLatitude(gps.Latitude);
                attribs.setLongitude(gps.Longitude);
            }
            note.setAttributes(attribs);

            if (evernoteTags) {
                // The single tag is the display name of the recording source.
                List<String> tags = Collections.singletonList(Formatter.getSourceName(App.get(), record.getSource()));
                note.setTagNames(tags);
            }

            HTMLFormatter f = new HTMLFormatter(new StringBuilder(), mEvernoteSession.getApplicationContext().getResources(), 30000L, false);
            String transcript = com.pelvetor.recorder.transcribe.format.Formatter.format(f, record).toString();

            StringBuilder content = new StringBuilder();
            // ENML content needs the XML declaration, the ENML DOCTYPE and an en-note root, which
            // is closed after the body parts are appended.
            content.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
                .append("<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">")
                .append("<en-note>");
            if (!Strings.isNullOrEmpty(record.getNote()))
                content.append("<p>").append(TextUtils.htmlEncode(record.getNote())).append("</p>");
            content.append(transcript);
            if (r != null)
                content.append(EvernoteUtil.createEnMediaTag(r));
            content.append("</en-note>");
            note.setContent(content.toString());

            Note createdNote = noteStoreClient.createNote(note);
            return createdNote.getGuid();
        } catch (EDAMSystemException e) {
            Logger.log(TAG, e);
            throw e;
        } catch (EDAMUserException e) {
            Logger.log(TAG, e);
            throw e;
        } catch (IOException | EDAMNotFoundException | TException e) {
            Logger.log(TAG, e);
        } finally {
            // closeQuietly also accepts the null stream left when no audio was read.
            IOUtils.closeQuietly(inputStream);
        }
        return null;
    }

    public boolean isLoggedIn() {
        return mEvernoteSession.isLoggedIn();
    }

    public void login(Activity context) {
        mEvernoteSession.authenticate(context);
    }

    public EvernoteSession getSession() {
        return mEvernoteSession;
    }

    /**
     * When logged out the callback is never invoked.
     */
    public void queryNotebooks(EvernoteCallback<List<Notebook>> callback) {
        if (!isLoggedIn())
            return;
        EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient();
        noteStoreClient.listNotebooksAsync(callback);
    }

    /**
     * Matches names exactly and case-sensitively; if none matches, a notebook with that name is
     * created, so asking for "Recordings" twice creates it once and then finds it. Returns null
     * for an empty name, when logged out, or on any listed error.
     */
    public String getNotebookGuid(String notebookName) {
        if (Strings.isNullOrEmpty(notebookName) || !isLoggedIn())
            return null;
        EvernoteNoteStoreClient noteStoreClient = mEvernoteSession.getEvernoteClientFactory().getNoteStoreClient();

        try {
            List<Notebook> nbl = noteStoreClient.listNotebooks();
            for (Notebook nb : nbl) {
                if (notebookName.equals(nb.getName()))
                    return nb.getGuid();
            }
            Notebook new_notebook = new Notebook();
            new_notebook.setName(notebookName);
            return noteStoreClient.createNotebook(new_notebook).getGuid();
        } catch (EDAMUserException | EDAMSystemException | TException e) {
            Logger.log(TAG, e);
        }
        return null;
    }

}
