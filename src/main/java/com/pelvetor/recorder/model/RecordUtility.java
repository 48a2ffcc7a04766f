/*
 * Static helpers around Record: building a Person from a phone number plus a contacts lookup,
 * sending one or more recording files through an Android share intent, and formatting a record's
 * start and end times as a bracketed text prefix.
 */
package com.pelvetor.recorder.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import com.pelvetor.recorder.utility.Contacts;
import com.pelvetor.recorder.utility.Formatter;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import javax.mail.internet.AddressException;

public abstract class RecordUtility {

    public static Record.Person resolvePerson(Context ctx, String phone) {
        Record.Person res = new Record.Person();
        res.Phone = phone;

        // Name and email stay null when no contact matches; the phone is always kept.
        Contacts.Contact details = Contacts.getDetails(ctx, phone, Contacts.ImageType.none);
        if (details != null) {
            res.Name = details.name;
            res.Email = details.mail;
        }

        return res;
    }

    public static void share(Context ctx, Collection<Record> to_share) {
        String title = "Recordings";
        String body = "";
        // Only a single record gets a formatted subject and body; with several records, or if
        // formatting throws, the generic title and empty body remain.
        if (1 == to_share.size()) {
            try {
                Record rec = to_share.iterator().next();
                Formatter f = new Formatter(ctx, rec, "unknown@recorder.example", false);
                title = f.subject;
                body = f.body;
            } catch (AddressException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        ArrayList<Uri> files = new ArrayList<>();
        for (Record rec : to_share) {
            Uri uri = Uri.fromFile(rec.getFile());
            files.add(uri);
        }
        
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);

        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        // The body is parsed as HTML and sent as styled text.
        intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

        // A wildcard type lets the shared files differ in format.
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, files);
        ctx.startActivity(intent);
    }

    public static String formatTimeRange(Record rec) {
        String start_time = rec.getDate() == null
                                ? "??:??"
                                : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                                    .format(rec.getDate());
        String end_time = rec.getEndDate() == null
                                ? "??:??"
                                : new SimpleDateFormat("HH:mm:ss", Locale.US)
                                    .format(rec.getEndDate());
        // A start at 09:15:00 and an end at 09:20:30 give "[yyyy-MM-dd 09:15:00-09:20:30] " with
        // the day filled in and a trailing space; only the start shows a date, and a missing side
        // becomes "??:??".
        return "[" + start_time + "-" + end_time + "] ";
    }

}
