package com.pelvetor.recorder.cloud.mail.gmail;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.model.AuthData;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.utility.Logger;
import com.sun.mail.imap.IMAPFolder;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.AuthenticationFailedException;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.MimeUtility;
import javax.mail.search.MessageIDTerm;

/**
 * One IMAP session with an OAuth2 token: execute() connects, lets upload() do the work and turns
 * every failure into a Result.
 * <p>
 * Subclasses are inner classes of services and tasks, and inherited names win over the enclosing
 * class's: keep the members here to the few below.
 */
public abstract class MailSyncTask {
    public static class Result {
        public enum Code { DONE, AUTH_ERROR, GENERAL_ERROR }

        public final Code code;
        public final String payload;

        public Result(Code code, String payload) {
            this.code = code;
            this.payload = payload;
        }
    }

    public interface IAttachmentFilter {
        boolean isAccepted(String filename);
    }

    private final AuthData mAuthData;

    protected MailSyncTask(AuthData auth) {
        mAuthData = auth;
    }

    /**
     * Never null: a cancelled upload (null) counts as done.
     */
    public Result execute() {
        Preferences prefs = App.get().getPreferences();
        String proto = prefs.getImapProtocol();

        Properties props = new Properties();
        props.put("mail." + proto + ".auth.mechanisms", "XOAUTH2");
        Session session = Session.getInstance(props);

        Store store = null;
        try {
            store = session.getStore(proto);
            store.connect(prefs.getImapHost(), prefs.getImapPort(), mAuthData.getUser(), mAuthData.getToken());
            Result result = upload(store);
            return null == result ? new Result(Result.Code.DONE, "cancelled") : result;
        } catch (AuthenticationFailedException e) {
            Logger.log("MailSyncTask.execute", e);
            return new Result(Result.Code.AUTH_ERROR, e.getMessage());
        } catch (MessagingException | IOException | RuntimeException e) {
            Logger.log("MailSyncTask.execute", e);
            return new Result(Result.Code.GENERAL_ERROR, null != e.getMessage() ? e.getMessage() : e.toString());
        } finally {
            if (null != store) {
                try {
                    store.close();
                } catch (MessagingException e) {
                    Logger.log("MailSyncTask.execute", e);
                }
            }
        }
    }

    protected abstract Result upload(Store store) throws MessagingException, IOException;

    /**
     * The sender address: the account the token belongs to.
     */
    protected String getUser() {
        return mAuthData.getUser();
    }

    /**
     * The named folder under root, created when missing. The name is used as is.
     */
    protected IMAPFolder getFolder(IMAPFolder root, String name) throws MessagingException {
        IMAPFolder folder = (IMAPFolder) root.getFolder(name);
        if (!folder.exists()) {
            folder.create(Folder.HOLDS_MESSAGES);
        }
        return folder;
    }

    /**
     * Flags the messages with this Message-ID as deleted; closing the folder with expunge removes
     * them.
     */
    protected void delete(IMAPFolder openFolder, String messageId) throws MessagingException {
        Message[] found = openFolder.search(new MessageIDTerm(messageId));
        for (Message m : found) {
            m.setFlag(Flags.Flag.DELETED, true);
        }
    }

    /**
     * Saves the accepted attachments under their own names in dir (replacing files of the same
     * name). Never null.
     */
    protected File[] downloadAttachments(Message m, File dir, IAttachmentFilter f) throws MessagingException, IOException {
        List<File> files = new ArrayList<>();
        saveAttachments(m, dir, f, files);
        return files.toArray(new File[files.size()]);
    }

    private static void saveAttachments(Part part, File dir, IAttachmentFilter f, List<File> files)
            throws MessagingException, IOException {
        if (part.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) part.getContent();
            for (int i = 0; i < mp.getCount(); ++i) {
                saveAttachments(mp.getBodyPart(i), dir, f, files);
            }
            return;
        }

        String name = part.getFileName();
        if (null == name) {
            return;
        }
        // no directories from the mail
        name = new File(MimeUtility.decodeText(name)).getName();
        if (name.isEmpty() || !f.isAccepted(name)) {
            return;
        }

        File file = new File(dir, name);
        try (InputStream in = part.getInputStream(); FileOutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(in, out);
        }
        files.add(file);
    }
}
