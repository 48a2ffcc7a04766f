/*
 * Stand-in for the me.everything providers library's Sms (me.everything.providers.android.telephony):
 * a row of Telephony.Sms.
 */
package me.everything.providers.android.telephony;

public class Sms {
    public long id;
    public String address;
    public String body;
    /** Telephony.Sms.DATE, epoch milliseconds. */
    public long receivedDate;
    /** Telephony.Sms.DATE_SENT, epoch milliseconds; 0 when unknown. */
    public long sentDate;
    public MessageType type;

    /** In the order of the Telephony.Sms.TYPE values 0..6. */
    public enum MessageType {
        ALL, INBOX, SENT, DRAFT, OUTBOX, FAILED, QUEUED
    }
}
