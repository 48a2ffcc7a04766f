/*
 * Finds a calendar event title for a moment in time. It reads calendars and event instances
 * through CalendarProvider and prefers events from the calendar whose account name and name both
 * equal primaryCalendar. It returns null when calendar access is not granted or no event fits.
 */
package com.pelvetor.recorder.utility;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.api.client.repackaged.com.google.common.base.Strings;

import java.util.Date;
import java.util.List;

import me.everything.providers.android.calendar.CalendarProvider;
import me.everything.providers.android.calendar.Event;
import me.everything.providers.android.calendar.Instance;
import me.everything.providers.core.Data;

public abstract class Calendars {

    public static String getBestEventName (Context context, String primaryCalendar, Date time) {
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)) return null;

        CalendarProvider calendarProvider = new CalendarProvider(context);
        Data<me.everything.providers.android.calendar.Calendar> calendarData = calendarProvider.getCalendars();
        if (null == calendarData) return null;

        @NonNull List<me.everything.providers.android.calendar.Calendar> calendars = calendarData.getList();

        // -1 means no calendar matched, which lets the loop below accept a timed event from any
        // calendar.
        long idCal = -1;
        if (null != primaryCalendar) {
            for (me.everything.providers.android.calendar.Calendar cal : calendars) {
                if (!Strings.isNullOrEmpty(cal.accountName) && !Strings.isNullOrEmpty(cal.name)) {
                    // Account name and display name must both equal primaryCalendar, and the first
                    // such calendar wins.
                    if (cal.accountName.equals(primaryCalendar) && cal.name.equals(primaryCalendar)) {
                        idCal = cal.id;
                        break;
                    }
                }
            }
        }
        // instances from 5 minutes before until 15 minutes after the given time
        Data<Instance> events = calendarProvider.getInstances(time.getTime() - 300000L, time.getTime() + 900000L);
        for (Instance instance : events.getList()) {
            Event event = calendarProvider.getEvent(instance.eventId);
            // All-day events are skipped, so the first timed instance in provider order wins; once
            // a primary calendar is found, events from other calendars are passed over and null
            // results if none match.
            if (!event.allDay) {
                if (-1 == idCal) return event.title;
                if (event.calendarId == idCal) return event.title;
            }
        }
        return null;
    }
}
