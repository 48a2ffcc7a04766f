/*
 * Constants for the Google OAuth scopes requested by App.initializeCredentials, plus a version
 * date tag.
 */
package com.pelvetor.recorder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Defines {
    static public final String[] GMAIL_SCOPE = {
            "https://mail.google.com/",
            "https://mail.google.com/",
            "https://www.googleapis.com/auth/gmail.insert"
    };

    static public final String[] GDRIVE_SCOPE = {"https://www.googleapis.com/auth/drive.file"};

    /**
     * Formats a fixed millisecond timestamp as yyyy-MM-dd; the US locale fixes the digits, while
     * the default time zone decides the day.
     */
    static public final String sVERSION_DATE_TAG = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(1497434461001L));
}
