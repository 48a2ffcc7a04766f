/*
 * Stand-in for the Dropbox SDK's DropboxAPI (com.dropbox.client2, API v1): uploads are written
 * under a local folder, named by the "dropbox_local_folder" setting in the app's "global"
 * preferences (default: "dropbox" in the app's files dir), each write with a new revision. A
 * session without an access token is refused.
 */
package com.dropbox.client2;

import android.content.Context;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

public class DropboxAPI<SESS_T extends AndroidAuthSession> {
    private static final String PREF_LOCAL_FOLDER = "dropbox_local_folder";

    /** Revisions grow with every write, also across processes (seeded with the clock). */
    private static final AtomicLong sRevision = new AtomicLong(System.currentTimeMillis());

    private final SESS_T mSession;

    public static class Entry {
        /** The stored path, starting with "/". */
        public String path;
        public String rev;
    }

    public DropboxAPI(SESS_T session) {
        mSession = session;
    }

    public SESS_T getSession() {
        return mSession;
    }

    /** Writes the stream to the path, replacing any file there; ".." is refused. */
    public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
        if (mSession.getOAuth2AccessToken() == null)
            throw new DropboxException("Not linked to a Dropbox account");
        String normalised = ("/" + path).replaceAll("/+", "/");
        for (String part : normalised.split("/"))
            if ("..".equals(part))
                throw new DropboxException("Invalid path " + path);
        File target = new File(localFolder(), normalised.substring(1));
        File part = new File(target.getPath() + ".part");
        try {
            File dir = target.getParentFile();
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            try (OutputStream out = new FileOutputStream(part)) {
                IOUtils.copy(is, out);
            }
            if (!part.renameTo(target))
                throw new IOException("Cannot write " + target);
        } catch (IOException ex) {
            part.delete();
            throw new DropboxException("Upload of " + path + " failed", ex);
        }
        Entry entry = new Entry();
        entry.path = normalised;
        entry.rev = Long.toHexString(sRevision.incrementAndGet());
        return entry;
    }

    /** The session gives no context, so the running application is asked for it. */
    private static File localFolder() throws DropboxException {
        Context ctx;
        try {
            ctx = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException ex) {
            throw new DropboxException("No application", ex);
        }
        String folder = ctx.getSharedPreferences("global", Context.MODE_PRIVATE).getString(PREF_LOCAL_FOLDER, null);
        return folder != null ? new File(folder) : new File(ctx.getFilesDir(), "dropbox");
    }
}
