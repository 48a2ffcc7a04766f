/*
 * Stand-in for the me.everything providers library's Calendar (me.everything.providers.android.calendar):
 * a row of CalendarContract.Calendars.
 */
package me.everything.providers.android.calendar;

public class Calendar {
    public long id;
    public String name;
    public String accountName;
}
