/*
 * Stand-in for the borax12 material date range picker's DatePickerDialog
 * (com.borax12.materialdaterangepicker.date): a dialog with a start and an end date picker under
 * their titles, limited to the min/max dates; OK passes both dates (the earlier first, months
 * 0-based) to the listener.
 */
package com.borax12.materialdaterangepicker.date;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;

public class DatePickerDialog extends DialogFragment {
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth,
                       int yearEnd, int monthOfYearEnd, int dayOfMonthEnd);
    }

    private OnDateSetListener mListener;
    private int mYear, mMonth, mDay;
    private Calendar mMinDate, mMaxDate;
    private String mStartTitle, mEndTitle;
    private boolean mDismissOnPause;

    /** Both pickers start at the given date (month 0-based). */
    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        DatePickerDialog dialog = new DatePickerDialog();
        dialog.mListener = listener;
        dialog.mYear = year;
        dialog.mMonth = monthOfYear;
        dialog.mDay = dayOfMonth;
        return dialog;
    }

    public void setMinDate(Calendar minDate) {
        mMinDate = minDate;
    }

    public void setMaxDate(Calendar maxDate) {
        mMaxDate = maxDate;
    }

    public void setStartTitle(String title) {
        mStartTitle = title;
    }

    public void setEndTitle(String title) {
        mEndTitle = title;
    }

    public void dismissOnPause(boolean dismiss) {
        mDismissOnPause = dismiss;
    }

    /**
     * The stub builds the dialog from two platform DatePicker widgets stacked in a scroll view
     * inside an AlertDialog with OK and Cancel, whereas the library draws its own calendar views,
     * with the start and end dates on separate tabs.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context ctx = getActivity();
        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);
        final DatePicker start = addPicker(layout, mStartTitle);
        final DatePicker end = addPicker(layout, mEndTitle);
        ScrollView scroll = new ScrollView(ctx);
        scroll.addView(layout);
        return new AlertDialog.Builder(ctx)
                .setView(scroll)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DatePicker first = start, last = end;
                        if (date(end) < date(start)) {
                            first = end;
                            last = start;
                        }
                        mListener.onDateSet(DatePickerDialog.this, first.getYear(), first.getMonth(), first.getDayOfMonth(),
                                last.getYear(), last.getMonth(), last.getDayOfMonth());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mDismissOnPause)
            dismiss();
    }

    private DatePicker addPicker(LinearLayout layout, String title) {
        TextView label = new TextView(layout.getContext());
        label.setText(title);
        DatePicker picker = new DatePicker(layout.getContext());
        if (mMinDate != null)
            picker.setMinDate(mMinDate.getTimeInMillis());
        if (mMaxDate != null)
            picker.setMaxDate(mMaxDate.getTimeInMillis());
        picker.updateDate(mYear, mMonth, mDay);
        layout.addView(label);
        layout.addView(picker);
        return picker;
    }

    private static int date(DatePicker picker) {
        return (picker.getYear() * 12 + picker.getMonth()) * 31 + picker.getDayOfMonth();
    }
}
