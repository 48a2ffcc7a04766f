/*
 * Stand-in for the me.everything providers library's CalendarProvider
 * (me.everything.providers.android.calendar): ContentResolver queries of CalendarContract. A
 * provider that answers nothing (no provider, or no permission) gives an empty list.
 */
package me.everything.providers.android.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import java.util.ArrayList;
import java.util.List;

import me.everything.providers.core.Data;

public class CalendarProvider {
    private final ContentResolver mResolver;

    public CalendarProvider(Context context) {
        mResolver = context.getContentResolver();
    }

    public Data<Calendar> getCalendars() {
        List<Calendar> list = new ArrayList<>();
        try (Cursor c = query(CalendarContract.Calendars.CONTENT_URI,
                CalendarContract.Calendars._ID, CalendarContract.Calendars.NAME, CalendarContract.Calendars.ACCOUNT_NAME)) {
            while (c != null && c.moveToNext()) {
                Calendar cal = new Calendar();
                cal.id = c.getLong(0);
                cal.name = c.getString(1);
                cal.accountName = c.getString(2);
                list.add(cal);
            }
        }
        return new Data<>(list);
    }

    /** The instances of events that overlap begin..end (epoch milliseconds). */
    public Data<Instance> getInstances(long begin, long end) {
        List<Instance> list = new ArrayList<>();
        Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
        ContentUris.appendId(uri, begin);
        ContentUris.appendId(uri, end);
        try (Cursor c = query(uri.build(), CalendarContract.Instances.EVENT_ID)) {
            while (c != null && c.moveToNext()) {
                Instance instance = new Instance();
                instance.eventId = c.getLong(0);
                list.add(instance);
            }
        }
        return new Data<>(list);
    }

    /** Never null: an event that cannot be read counts as all-day, which callers skip. */
    public Event getEvent(long id) {
        Event event = new Event();
        event.allDay = true;
        try (Cursor c = query(ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, id),
                CalendarContract.Events.CALENDAR_ID, CalendarContract.Events.TITLE, CalendarContract.Events.ALL_DAY)) {
            if (c != null && c.moveToFirst()) {
                event.calendarId = c.getLong(0);
                event.title = c.getString(1);
                event.allDay = c.getInt(2) != 0;
            }
        }
        return event;
    }

    /** A query refused for want of READ_CALENDAR gives no rows. */
    private Cursor query(Uri uri, String... projection) {
        try {
            return mResolver.query(uri, projection, null, null, null);
        } catch (SecurityException ex) {
            return null;
        }
    }
}
