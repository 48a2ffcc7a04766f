/*
 * Stand-in for the me.everything providers library's Instance (me.everything.providers.android.calendar):
 * a row of CalendarContract.Instances.
 */
package me.everything.providers.android.calendar;

public class Instance {
    public long eventId;
}
