/*
 * Wraps a Google Drive client built around one access token. It finds or creates folders by name
 * under an optional parent, and uploads a record's transcript as a Drive document and its audio
 * file into a given folder. The inner request handler puts the stored token on every outgoing
 * request as a bearer header and declines to retry failed responses, so HTTP errors reach callers
 * as exceptions. The token is fixed for the provider's life, so callers build a new provider with
 * fresh auth data after an auth failure.
 */
package com.pelvetor.recorder.cloud.gdrive;

import android.content.res.Resources;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.model.AuthData;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.upload.SyncDataGDrive;
import com.pelvetor.recorder.transcribe.format.Formatter;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.OS;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class DriveProvider {
    private final Drive mService;
    /**
     * Set once from the auth data in the constructor and read by the request interceptor before
     * each request.
     */
    private String token;
    private String getToken(){
        return token;
    }

    public DriveProvider(AuthData auth) {
        token = auth.getToken();
        RequestHandler requestHandler = new RequestHandler();

        HttpTransport transport = AndroidHttp.newCompatibleTransport();
        JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        // The same handler is passed as the request initializer, which in turn installs it as
        // interceptor and unsuccessful-response handler on every request the client builds. The
        // root URL comes from app preferences.
        mService = new Drive.Builder(transport, jsonFactory, requestHandler)
                .setApplicationName("PelvetorRecorder")
                .setRootUrl(new Preferences(App.get()).getGDriveRootUrl())
                .build();
    }

    /**
     * Returns the ID of the first folder whose name matches, limited to children of parentID when
     * one is given. When nothing matches it returns null, or with canCreate it creates the folder
     * (under parentID if given) and returns the new ID. Query and create failures propagate as
     * IOException.
     */
    public String getFolderID(String name, String parentID, boolean canCreate) throws IOException {
        // quotes and backslashes must be escaped inside a Drive query string literal
        String escapedName = name == null ? null : name.replace("\\", "\\\\").replace("'", "\\'");
        String q = String.format("mimeType = 'application/vnd.google-apps.folder' and name = '%s'", escapedName);
        if( parentID != null)
            q = q + " and '" + parentID +  "' in parents";

        FileList found = mService.files()
                .list()
                .setQ(q)
                .execute();
        // If several folders share the name, only the first one returned is used.
        List<com.google.api.services.drive.model.File> files = found.getFiles();
        String id;
        if (!files.isEmpty()) {
            id = files.get(0).getId();
        }
        else if( !canCreate)
            id = null;
        else {
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(name);
            fileMetadata.setMimeType("application/vnd.google-apps.folder");
            if( parentID != null)
                fileMetadata.setParents(Collections.singletonList(parentID));

            com.google.api.services.drive.model.File folder = mService.files().create(fileMetadata)
                    .setFields("id")
                    .execute();
            id = folder.getId();
        }
        return id;
    }

    /**
     * Uploads the transcript, if the record has one, as an HTML body stored as a Google document
     * named after the audio file without its extension. Then, unless the upload type is
     * Transcript, it uploads the audio file under its own name; both go into the folder parent.
     * JSON error responses are rethrown so the caller can renew auth, and other IOExceptions are
     * logged. A failed transcript upload leaves TranscriptFile unset and still tries the audio,
     * while a failed audio upload makes the whole result null.
     */
    public SyncDataGDrive upload(Record record, Preferences.UploadType uploadType, String parent, Resources res) throws UserRecoverableAuthIOException, GoogleJsonResponseException {
        java.io.File filePath = record.getFile();
        List<String> drivePath = Collections.singletonList(parent);
        SyncDataGDrive res_gdrive = new SyncDataGDrive();
        if( record.hasTranscription()) {
            String html = Formatter.formatHTML(record, res);
            byte[] bytes = html.getBytes();
            try {
                String name = OS.getFileNameNoExtension(filePath);
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
                fileMetadata.setName(name);
                // Sending an HTML payload with the Google document MIME type asks Drive to convert
                // the content into a Docs document.
                fileMetadata.setMimeType("application/vnd.google-apps.document");
                fileMetadata.setParents(drivePath);
                ByteArrayContent mediaContent = new ByteArrayContent("text/html", bytes);


                com.google.api.services.drive.model.File file = mService.files().create(fileMetadata, mediaContent)
                        .setFields("id")
                        .execute();
                res_gdrive.TranscriptFile = file.getId();
            } catch (GoogleJsonResponseException je){
                throw je;
            } catch (IOException e) {
                Logger.log("GDrive: upload ", e);
            }

        }

        // With the Transcript upload type only the document above is sent. The result then holds
        // just TranscriptFile, or no IDs at all if the record has no transcription.
        if( !Preferences.UploadType.Transcript.equals(uploadType)) {
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
            fileMetadata.setName(filePath.getName());
            fileMetadata.setParents(drivePath);
            // The audio is sent as audio/mpeg whatever the file's extension is.
            FileContent mediaContent = new FileContent("audio/mpeg", filePath);
            try {
                com.google.api.services.drive.model.File file = mService.files().create(fileMetadata, mediaContent)
                    .setFields("id")
                    .execute();
                res_gdrive.File = file.getId();
            } catch (GoogleJsonResponseException je) {
                throw je;
            } catch (IOException e) {
                Logger.log("GDrive: upload ", e);
                res_gdrive = null;
            }
        }
        return res_gdrive;
    }

    class RequestHandler implements HttpExecuteInterceptor, HttpRequestInitializer, HttpUnsuccessfulResponseHandler{
        @Override
        public void initialize(HttpRequest request) throws IOException {
            request.setInterceptor(this);
            request.setUnsuccessfulResponseHandler(this);
        }

        @Override
        public void intercept(HttpRequest request) throws IOException {
            token = getToken();
            // Runs before each send, so every request carries the token held by this provider.
            request.getHeaders().setAuthorization("Bearer " + token);
        }

        @Override
        public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) throws IOException {
            // Returning false means the handler asks for no retry. The client then throws for the
            // non-success status, and Drive's JSON errors surface as GoogleJsonResponseException.
            return false;
       }
    }
}
