/*
 * Sync settings screen that loads preferences_data_sync and turns the "restore_backed" entry into
 * a date-range picker that starts a mail import for the chosen days. While resumed, it listens for
 * preference changes and sets dirty flags by key. In onStop it reschedules the affected sync
 * services and clears the flags. Changes are therefore batched and applied once when the screen
 * stops, not on each edit.
 */
package com.pelvetor.recorder.fragments.preferences;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.borax12.materialdaterangepicker.date.DatePickerDialog;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.cloud.dropbox.DropboxSyncService;
import com.pelvetor.recorder.cloud.evernote.EvernoteSyncService;
import com.pelvetor.recorder.cloud.gdrive.DriveSyncService;
import com.pelvetor.recorder.cloud.mail.CallSyncService;
import com.pelvetor.recorder.cloud.mail.SMSSyncService;
import com.pelvetor.recorder.importing.LongTaskService;
import com.pelvetor.recorder.model.io.OldRecordsPredicate;

import java.util.Calendar;
import java.util.Date;

public class DataSyncPreferenceFragment extends PreferenceFragmentBase
        implements SharedPreferences.OnSharedPreferenceChangeListener {


    /**
     * mDirty marks a setting that every service shares (network or battery saving). Each other
     * flag marks one service's frequency key. They are set in onSharedPreferenceChanged and read
     * and cleared in onStop.
     */
    private boolean mDirty, mDirtyGmailSMS, mDirtyGmailCalls, mDirtyEvernote, mDirtyDropbox, mDirtyGDrive;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_data_sync);

        Preference myPref = findPreference("restore_backed");
        myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                showRangePicker();
                // Returning true marks the click as handled.
                return true;
            }
        });
    }

    private void showRangePicker() {

        DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int yearFrom, int monthOfYear, int dayOfMonth, int yearEnd, int monthOfYearEnd, int dayOfMonthEnd) {

                // Date(int, int, int) takes the year as an offset from 1900 and a zero-based
                // month, which matches the picker's monthOfYear. The result is local midnight of
                // that day.
                long startDate = new Date(yearFrom - 1900, monthOfYear, dayOfMonth).getTime();
                long endDate = new Date(yearEnd - 1900, monthOfYearEnd, dayOfMonthEnd).getTime();

                // always begin with earlier
                if (startDate < endDate )
                    endDate += DateUtils.DAY_IN_MILLIS;
                else {
                    // Adding one day makes the end bound fall just after the last chosen day. For
                    // example, picking the 10th to the 12th imports from midnight on the 10th to
                    // midnight on the 13th. If the user picks the 12th then the 10th, the values
                    // are swapped and give the same range. Picking the same day twice also lands
                    // here and covers that whole day.
                    long tmp = startDate;
                    startDate = endDate;
                    endDate = tmp + DateUtils.DAY_IN_MILLIS;
                }
                Activity context = getActivity();
                // The range reaches LongTaskService as millisecond timestamps.
                LongTaskService.startImport(context, LongTaskService.eTaskType.ImportMail, startDate, endDate);
            }
        };

        // The picker opens on today's date, and today is also the latest date it allows.
        Calendar now = Calendar.getInstance();

        // Show the datepicker
        DatePickerDialog dpd = DatePickerDialog.newInstance(dateSetListener, now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));

        // Only allow dates up to today
        dpd.setMaxDate(now);

        // When OldRecordsPredicate returns a cutoff date, the picker cannot go earlier and a toast
        // explains why. When it returns null, there is no lower bound.
        Date deleteBeforeDate = new OldRecordsPredicate(getActivity()).getDeleteBeforeDate();
        if (deleteBeforeDate != null) {

            // Records older than this date get deleted, so the range starts there
            Calendar cal = Calendar.getInstance();
            cal.setTime(deleteBeforeDate);
            dpd.setMinDate(cal);

            // Create human readable date string
            String dateStr = DateUtils.formatDateTime(getActivity(), deleteBeforeDate.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);

            // Let user know what is happening
            Toast.makeText(getActivity(), getString(R.string.toast_life_of_records_history, dateStr), Toast.LENGTH_LONG).show();
        }

        // Set titles for start and end date selection
        dpd.setStartTitle(getString(R.string.header_from));
        dpd.setEndTitle(getString(R.string.header_to));

        // Set pause behaviour and show
        dpd.dismissOnPause(true);
        // dismissOnPause closes the picker when the fragment pauses, so a pending selection is
        // dropped rather than applied later.
        dpd.show(getFragmentManager(), "Datepickerdialog");
    }

    @Override
    public void onStop() {

        // A shared setting reschedules all five services. Otherwise each flagged service is
        // rescheduled.
        if (mDirty) {
            //Sync
            SMSSyncService.reschedule(getActivity());
            // Each reschedule call receives the hosting activity as its context.
            CallSyncService.reschedule(getActivity());
            EvernoteSyncService.reschedule(getActivity());
            DropboxSyncService.reschedule(getActivity());
            DriveSyncService.reschedule(getActivity());
        } else {
            if (mDirtyGmailSMS)
                SMSSyncService.reschedule(getActivity());
            if (mDirtyGmailCalls)
                CallSyncService.reschedule(getActivity());
            if (mDirtyEvernote)
                EvernoteSyncService.reschedule(getActivity());
            if (mDirtyDropbox)
                DropboxSyncService.reschedule(getActivity());
            if (mDirtyGDrive)
                DriveSyncService.reschedule(getActivity());
        }
        // Clearing all flags means the next stop only reschedules for changes made after this one.
        mDirty = mDirtyGmailSMS = mDirtyGmailCalls = mDirtyEvernote = mDirtyDropbox = mDirtyGDrive = false;
        super.onStop();
    }

    @Override
    public void onResume() {
        // Registration here is paired with removal in onPause, so only edits made while the screen
        // is visible set flags. onStop, which follows onPause, then acts on them.
        super.onResume();
        // Listen for preference key changes
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        // Stop listening for preference key changes
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys not listed here are ignored. The network and battery keys set mDirty, which in
        // onStop outweighs every per-service flag.
        if ("calls_sync_frequency".equals(key))
            mDirtyGmailCalls = true;
        else if ("sms_sync_frequency".equals(key))
            mDirtyGmailSMS = true;
        else if ("evernote_sync_frequency".equals(key))
            mDirtyEvernote = true;
        else if ("dropbox_sync_frequency".equals(key))
            mDirtyDropbox = true;
        else if ("gdrive_sync_frequency".equals(key))
            mDirtyGDrive = true;
        else if ("sync_network".equals(key) || ("sync_battery_saving".equals(key)))
            mDirty = true;
    }
}
