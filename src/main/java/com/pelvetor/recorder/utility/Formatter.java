/*
 * Turns a recording or an SMS into the fields of an email message: sender and recipient addresses,
 * subject, body, date and a reference ID. The side that started the call or message becomes 'from'
 * and the other side 'to', with the configured sender address standing for the device owner.
 * Contacts are looked up by phone number to give a display name and either a mail address or a
 * placeholder address. Callers read the public fields after construction and can check isValid
 * before sending.
 */
package com.pelvetor.recorder.utility;

import android.content.Context;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Record.Source;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.transcribe.format.HTMLFormatter;
import com.pelvetor.recorder.utility.Contacts.Contact;
import com.pelvetor.recorder.utility.Contacts.ImageType;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import me.everything.providers.android.telephony.Sms;

import static com.pelvetor.recorder.utility.Contacts.getDetails;

public class Formatter {
	private final Context mContext;
	
	public InternetAddress from;
	public InternetAddress to;
	
	public Date date;
	
	public String subject = "";
	public String body = "";
	
	public String format = null;
	public String reference;

	public Formatter(Context ctx, Record rec, String sender, boolean hightlightTranscription) throws AddressException, UnsupportedEncodingException {
		mContext = ctx;
		
        final InternetAddress from = new InternetAddress(sender);
        
        final Source source = getSource(rec);
        final String title = rec.getTitle();
        
        body = "<p>";

        // Notes are addressed from the sender to itself.
        if (Source.Note == source) {
        	this.from = from;
        	to = from;
        	subject = "Note " + title;
		} else {
	        final String phone = rec.getPhone();
	        if (phone != null) {
		        final Contact contact = getDetails(mContext, phone, ImageType.none);
		        subject = "Call with " + formatNameByPhone(contact, phone);
		        
		        final InternetAddress internetAddress = formatUserByPhone(contact, phone);
		        
		        // Incoming calls appear as sent by the contact to the owner, and outgoing calls
		        // the reverse. Any other source leaves 'from' and 'to' null, which isValid
		        // reports.
		        if (Source.CallIncoming == source) {
		        	this.from = internetAddress;
		        	to = from;
		        	body += phone + " (Incoming call)";
		        } else if (Source.CallOutgoing == source) {
		        	this.from = from;
		        	to = internetAddress;
		        	body += phone + " (Outgoing call)";
		        }
		        
		        reference = formatReferenceID(contact, phone);
	        } else {
	        	this.from = from;
	        	to = from;
	        	body += Source.CallIncoming == source ? "Incoming call " : "Outgoing call ";
	        	subject = Source.CallIncoming == source ? "Incoming call from unknown number" : "Outgoing call to unknown number";
	        }
		}
        
        // Every branch leaves the first <p> open; the duration is appended and the paragraph
        // closed here.
        body += " (" + UI.formatTime(rec.getLength()) +")\n";

        body += "</p>";
        
        final String note = rec.getNote();
        if (note != null) {
	        body += "<p>";
        	body += note;
	        body += "</p>";
        }
        
        // Transcription and bookmarks share one paragraph, rendered to HTML by the transcription
        // formatter.
        if (rec.hasTranscription() || !rec.getBookmarks().isEmpty()) {
	        body += "<p>";

	        body += 
                com.pelvetor.recorder.transcribe.format.Formatter.format(
                		new HTMLFormatter(
                				new StringBuilder(), 
                				ctx.getResources(),
                				30000, 
                				hightlightTranscription), rec).toString() ;
	        body += "</p>";
        }

        if (new Preferences(ctx).appendSignature()) {
	        body += "<p>";
	        body += ctx.getString(R.string.signature);
	        body += "</p>";
        }

        // Only this constructor sets a content type; the SMS constructor leaves format null.
        format = "text/html; charset=utf-8";
	}
	
	public Formatter(Context ctx, Sms sms, String sender) throws AddressException, UnsupportedEncodingException {
		mContext = ctx;

        // Spaces and parentheses are removed before the contact lookup, so '(555) 010 1234'
        // becomes '5550101234'.
        final String phone = sms.address.replace(" ", "").replace(")", "").replace("(", "");
        
        final Contact contact = getDetails(mContext, phone, ImageType.none);
        subject = "SMS with " + formatNameByPhone(contact, phone);
        final InternetAddress internetAddress = formatUserByPhone(contact, phone);
        final InternetAddress from = new InternetAddress(sender);
        
        // Received messages come from the contact and sent ones go to it. Each direction prefers a
        // different timestamp and falls back to the other, then to the current time when both are
        // 0.
        if (Sms.MessageType.INBOX == sms.type) {
        	this.from = internetAddress;
        	to = from;
        	if (0 != sms.sentDate) {
        		date = new Date(sms.sentDate);
        	} else if (0 != sms.receivedDate) {
        		date = new Date(sms.receivedDate);
        	}
        } else {
        	this.from = from;
        	to = internetAddress;
        	if (0 != sms.receivedDate) {
        		date = new Date(sms.receivedDate);
        	} else if (0 != sms.sentDate) {
        		date = new Date(sms.sentDate);
        	}
        }
        if (null == date) {
        	date = new Date();
        }
		body = sms.body;
        
        reference = formatReferenceID(contact, phone);
	}

	public static String getSourceName(Context context, Source source) {
		return Source.CallIncoming == source
			? context.getString(R.string.incoming_call)
			: Source.CallOutgoing == source
				? context.getString(R.string.outgoing_call)
				: Source.Note == source
					? context.getString(R.string.note)
					: "";
	}
	
	private static InternetAddress formatUserByPhone(Contact contact, String phone) throws AddressException, UnsupportedEncodingException {
        final String normalized = normalize(phone);
		final InternetAddress internetAddress;
		if (null == contact) {
			internetAddress = new InternetAddress(normalized + "@unknown.email");
		} else {
			internetAddress =
				contact.mail != null
					? new InternetAddress(contact.mail,
						contact.name != null ? contact.name : "")
					: new InternetAddress(normalized + "@unknown.email", 
						 contact.name != null ? contact.name : "");
		}
		return internetAddress;
	}
	
	private static String normalize(String phone) {
		// Drops runs of characters outside the class, e.g. '+1 555-0101' becomes '15550101'. The
		// result is used as the local part of a placeholder address.
		return phone.replaceAll("[^a-zA-Z|^0-9]+", "");
	}

	private static String formatNameByPhone(Contact contact, String phone) {
		return contact != null && contact.name != null ? contact.name : phone;
	}
	
	/**
	 * Records without a source are treated as notes.
	 */
	public static Source getSource(Record rec) {
		return rec.getSource() != null ? rec.getSource() : Source.Note;
	}
	
    /**
     * Message-ID style string built from a per-install UID plus the contact lookup key, or the raw
     * phone number when no contact was found.
     */
    private String formatReferenceID(Contact contact, String phone) {
        return contact != null
      		  ? String.format("<%s.%s@recorder.example>", getReferenceUID(), contact.lookUpKey)
      		  : String.format("<%s.%s@recorder.example>", getReferenceUID(), phone);
	}
	
	/**
	 * Creates the UID on first use and stores it in preferences, so later calls reuse it.
	 */
	private String getReferenceUID() {
		final Preferences preferences = new Preferences(mContext); 
		String referenceUid = preferences.getReferenceUid();
		if (referenceUid == null) {
			referenceUid = MailBuilder.generateReferenceValue();
			preferences.setReferenceUid(referenceUid);
		}
		return referenceUid;
	}

	public boolean isValid() {
		return null != from && null != to;
	}

}
