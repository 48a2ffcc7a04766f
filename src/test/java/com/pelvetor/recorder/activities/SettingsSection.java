package com.pelvetor.recorder.activities;

import android.app.ListFragment;
import android.widget.ListView;

import com.pelvetor.recorder.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The settings opened on one section as a user opens it: by its row in the section list. */
public class SettingsSection {
    public static ActivityController<SettingsActivity> open(int title) {
        ActivityController<SettingsActivity> c = Robolectric.buildActivity(SettingsActivity.class).setup();
        ListView sections = ((ListFragment) c.get().getFragmentManager().findFragmentById(R.id.fragment_container)).getListView();
        int i = 0;
        while (!c.get().getString(title).equals(sections.getAdapter().getItem(i)))
            ++i;
        sections.performItemClick(null, i, i);
        c.get().getFragmentManager().executePendingTransactions();
        return c;
    }
}
