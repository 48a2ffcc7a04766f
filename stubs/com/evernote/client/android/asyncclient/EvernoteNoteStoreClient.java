/*
 * Stand-in for the Evernote Android SDK's EvernoteNoteStoreClient
 * (com.evernote.client.android.asyncclient): a note store on the device instead of the user's
 * Evernote NoteStore. It keeps notebooks in <files dir>/evernote-stub/notebooks.json and each
 * note as notes/<guid>.enml (the ENML), notes/<guid>.json (title, dates, notebook, attributes,
 * tags, resource metadata) and notes/<guid>/<resource guid> (the resource bodies). The account is
 * kept in account.json: the tokens the service issued and the monthly upload allowance with the
 * bytes uploaded in the current month. A session whose token the service did not issue (logged
 * out, or revoked there) is refused with AUTH_EXPIRED, and a note beyond the allowance with
 * QUOTA_REACHED, as the service does.
 */
package com.evernote.client.android.asyncclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.evernote.client.android.EvernoteSession;
import com.evernote.client.conn.mobile.FileData;
import com.evernote.edam.error.EDAMErrorCode;
import com.evernote.edam.error.EDAMNotFoundException;
import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.type.Data;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.type.Resource;
import com.evernote.thrift.TException;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EvernoteNoteStoreClient {
    /** Guards the files of every client in the process. */
    private static final Object LOCK = new Object();
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();
    private static final Gson GSON = new Gson();

    private final EvernoteSession mSession;
    private final File mDir;

    /** The account on the service; a basic account may upload 60 MiB a month. */
    private static class Account {
        List<String> tokens = new ArrayList<>();
        long uploadLimit = 60L << 20;
        String month;
        long uploaded;
    }

    EvernoteNoteStoreClient(EvernoteSession session) {
        mSession = session;
        mDir = new File(session.getApplicationContext().getFilesDir(), "evernote-stub");
    }

    /**
     * Stores the note with a new GUID and returns the stored note without its content. A notebook
     * GUID that names no notebook is not found.
     */
    public Note createNote(Note note) throws EDAMUserException, EDAMSystemException, EDAMNotFoundException, TException {
        checkLoggedIn();
        synchronized (LOCK) {
            Account account = readAccount(mDir);
            String month = new SimpleDateFormat("yyyy-MM", Locale.US).format(new Date());
            if (!month.equals(account.month)) {
                account.month = month;
                account.uploaded = 0;
            }
            long size = note.isSetContent() ? note.getContent().length() : 0;
            for (int i = 0; i < note.getResourcesSize(); i++)
                size += note.getResources().get(i).getData().getSize();
            if (account.uploaded + size > account.uploadLimit) {
                EDAMUserException ex = new EDAMUserException(EDAMErrorCode.QUOTA_REACHED);
                ex.setParameter("Accounting.uploadLimit");
                throw ex;
            }
            if (note.isSetNotebookGuid() && !hasNotebook(note.getNotebookGuid())) {
                EDAMNotFoundException ex = new EDAMNotFoundException();
                ex.setIdentifier("Note.notebookGuid");
                ex.setKey(note.getNotebookGuid());
                throw ex;
            }
            String guid = UUID.randomUUID().toString();
            File notes = new File(mDir, "notes");
            File resources = new File(notes, guid);
            // The copy keeps each resource's hash and size, not its body.
            Note stored = new Note(note);
            stored.setGuid(guid);
            stored.unsetContent();
            try {
                if (!resources.mkdirs())
                    throw new IOException("Cannot create " + resources);
                Files.write(note.isSetContent() ? note.getContent() : "", new File(notes, guid + ".enml"), StandardCharsets.UTF_8);
                for (int i = 0; i < note.getResourcesSize(); i++) {
                    Resource r = stored.getResources().get(i);
                    r.setGuid(UUID.randomUUID().toString());
                    r.setNoteGuid(guid);
                    r.getData().unsetBody();
                    Data data = note.getResources().get(i).getData();
                    File body = new File(resources, r.getGuid());
                    if (data instanceof FileData)
                        Files.copy(((FileData) data).getFile(), body);
                    else
                        Files.write(data.getBody(), body);
                }
                Files.write(GSON.toJson(stored), new File(notes, guid + ".json"), StandardCharsets.UTF_8);
                account.uploaded += size;
                writeAccount(mDir, account);
            } catch (IOException ex) {
                throw new TException("Cannot store note " + guid, ex);
            }
            return stored;
        }
    }

    public List<Notebook> listNotebooks() throws EDAMUserException, EDAMSystemException, TException {
        checkLoggedIn();
        synchronized (LOCK) {
            return readNotebooks();
        }
    }

    /** Stores the notebook with a new GUID; a name already in use (any case) is a conflict. */
    public Notebook createNotebook(Notebook notebook) throws EDAMUserException, EDAMSystemException, TException {
        checkLoggedIn();
        synchronized (LOCK) {
            List<Notebook> notebooks = readNotebooks();
            for (Notebook nb : notebooks) {
                if (nb.getName().equalsIgnoreCase(notebook.getName())) {
                    EDAMUserException ex = new EDAMUserException(EDAMErrorCode.DATA_CONFLICT);
                    ex.setParameter("Notebook.name");
                    throw ex;
                }
            }
            Notebook stored = new Notebook(notebook);
            long now = System.currentTimeMillis();
            stored.setGuid(UUID.randomUUID().toString());
            stored.setServiceCreated(now);
            stored.setServiceUpdated(now);
            notebooks.add(stored);
            try {
                File file = new File(mDir, "notebooks.json");
                Files.createParentDirs(file);
                Files.write(GSON.toJson(notebooks), file, StandardCharsets.UTF_8);
            } catch (IOException ex) {
                throw new TException("Cannot store notebook " + notebook.getName(), ex);
            }
            return stored;
        }
    }

    /** Lists on a worker thread; the callback is called on the main thread. */
    public void listNotebooksAsync(final EvernoteCallback<List<Notebook>> callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final List<Notebook> notebooks = listNotebooks();
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(notebooks);
                        }
                    });
                } catch (final Exception ex) {
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onException(ex);
                        }
                    });
                }
            }
        });
    }

    /** The service side of the sign-in: a new token, valid from now on. */
    public static String issueToken(Context context) {
        File dir = new File(context.getApplicationContext().getFilesDir(), "evernote-stub");
        String token = UUID.randomUUID().toString();
        synchronized (LOCK) {
            try {
                Account account = readAccount(dir);
                account.tokens.add(token);
                writeAccount(dir, account);
            } catch (IOException | TException ex) {
                throw new IllegalStateException("Cannot store the account", ex);
            }
        }
        return token;
    }

    private static Account readAccount(File dir) throws TException {
        File file = new File(dir, "account.json");
        try {
            return file.exists() ? GSON.fromJson(Files.toString(file, StandardCharsets.UTF_8), Account.class) : new Account();
        } catch (IOException ex) {
            throw new TException("Cannot read " + file, ex);
        }
    }

    private static void writeAccount(File dir, Account account) throws IOException {
        File file = new File(dir, "account.json");
        Files.createParentDirs(file);
        Files.write(GSON.toJson(account), file, StandardCharsets.UTF_8);
    }

    private void checkLoggedIn() throws EDAMUserException, TException {
        String token = mSession.getAuthToken();
        boolean issued;
        synchronized (LOCK) {
            issued = token != null && readAccount(mDir).tokens.contains(token);
        }
        if (!issued) {
            EDAMUserException ex = new EDAMUserException(EDAMErrorCode.AUTH_EXPIRED);
            ex.setParameter("authenticationToken");
            throw ex;
        }
    }

    private boolean hasNotebook(String guid) throws TException {
        for (Notebook nb : readNotebooks())
            if (guid.equals(nb.getGuid()))
                return true;
        return false;
    }

    private List<Notebook> readNotebooks() throws TException {
        File file = new File(mDir, "notebooks.json");
        if (!file.exists())
            return new ArrayList<>();
        try {
            return GSON.fromJson(Files.toString(file, StandardCharsets.UTF_8), new TypeToken<List<Notebook>>() {}.getType());
        } catch (IOException ex) {
            throw new TException("Cannot read " + file, ex);
        }
    }
}
