package com.pelvetor.recorder.utility;

import java.io.File;
import java.util.Properties;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Builds the mail messages uploaded to the mailbox.
 */
public class MailBuilder {

    /**
     * The message has a session, so its Message-ID is generated when it is appended.
     */
    public static MimeMessage createEmail(InternetAddress to, InternetAddress from, String subject) throws MessagingException {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        message.setFrom(from);
        message.addRecipient(javax.mail.Message.RecipientType.TO, to);
        message.setSubject(subject, "utf-8");
        return message;
    }

    /**
     * A multipart/mixed body: the text with content type format (plain UTF-8 text when null),
     * then the file as an attachment when one is given.
     */
    public static void createContent(MimeMessage message, String body, String format, File attachment) throws MessagingException {
        MimeMultipart multipart = new MimeMultipart();

        MimeBodyPart text = new MimeBodyPart();
        text.setContent(body, format != null ? format : "text/plain; charset=utf-8");
        multipart.addBodyPart(text);

        if (attachment != null) {
            MimeBodyPart file = new MimeBodyPart();
            file.setDataHandler(new DataHandler(new FileDataSource(attachment)));
            file.setFileName(attachment.getName());
            file.setDisposition(Part.ATTACHMENT);
            multipart.addBodyPart(file);
        }

        message.setContent(multipart);
    }

    /**
     * A random token usable in a Message-ID: hex digits only.
     */
    public static String generateReferenceValue() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
