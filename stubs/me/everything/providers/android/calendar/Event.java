/*
 * Stand-in for the me.everything providers library's Event (me.everything.providers.android.calendar):
 * a row of CalendarContract.Events.
 */
package me.everything.providers.android.calendar;

public class Event {
    public long calendarId;
    public String title;
    public boolean allDay;
}
