/*
 * Shows a list of settings sections and swaps one section's preference screen at a time into a
 * single fragment container, using the fragment back stack to track which section is open.
 * SECTIONS and TITLES are parallel arrays: the list row at position i opens SECTIONS[i] and
 * records TITLES[i] as the back-stack breadcrumb, which onBackStackChanged copies into the
 * activity title. While resumed, the activity listens to the "global" preferences so each changed
 * key can ask for the permissions it needs. Permission results go to Permissions before a pending
 * import may start.
 */
package com.pelvetor.recorder.activities;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ListFragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.fragments.preferences.AboutPreferenceFragment;
import com.pelvetor.recorder.fragments.preferences.DataSyncPreferenceFragment;
import com.pelvetor.recorder.fragments.preferences.ImportPreferenceFragment;
import com.pelvetor.recorder.fragments.preferences.PlaybackPreferenceFragment;
import com.pelvetor.recorder.fragments.preferences.RecordingPreferenceFragment;
import com.pelvetor.recorder.fragments.preferences.TranscribePreferenceFragment;
import com.pelvetor.recorder.importing.LongTaskService;
import com.pelvetor.recorder.utility.Permissions;

/**
 * Settings hub: a list of sections, each opening its preference screen (all on the "global"
 * preferences).
 */
public class SettingsActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Indexed by list position, so it must keep the same order and length as TITLES; showSection
     * reads both arrays with one index.
     */
    private static final Class<?>[] SECTIONS = {
            RecordingPreferenceFragment.class,
            PlaybackPreferenceFragment.class,
            ImportPreferenceFragment.class,
            DataSyncPreferenceFragment.class,
            TranscribePreferenceFragment.class,
            AboutPreferenceFragment.class
    };

    /**
     * Row labels and breadcrumb titles, one for each entry of SECTIONS at the same index.
     */
    private static final int[] TITLES = {
            R.string.settings_recording,
            R.string.settings_playback,
            R.string.settings_import,
            R.string.settings_data_sync,
            R.string.settings_transcribe,
            R.string.settings_about
    };

    /**
     * The section list.
     */
    public static class SectionsFragment extends ListFragment {
        /**
         * The adapter is built here because getString and getActivity need the fragment attached.
         * Titles are resolved in TITLES order, so a row's position equals its section index.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            String[] titles = new String[TITLES.length];
            for (int i = 0; i < TITLES.length; ++i) {
                titles[i] = getString(TITLES[i]);
            }
            setListAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, titles));
        }

        /**
         * The position goes straight through as the index into SECTIONS and TITLES; the cast holds
         * only while a SettingsActivity hosts this fragment.
         */
        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            ((SettingsActivity) getActivity()).showSection(position);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        FragmentManager fm = getFragmentManager();
        fm.addOnBackStackChangedListener(this);
        // After recreation the fragment manager restores the list and any open section itself;
        // adding the list again would put a second copy into the container.
        if (null == savedInstanceState) {
            fm.beginTransaction().add(R.id.fragment_container, new SectionsFragment()).commit();
        }
        // Called once directly so the title matches a back stack restored from saved state, and
        // not only later changes.
        onBackStackChanged();
    }

    /**
     * Each section becomes a back-stack entry that replaces the container's content, so Back
     * returns to the list. Example: index 2 instantiates the third class in SECTIONS and sets the
     * breadcrumb to TITLES[2].
     */
    private void showSection(int index) {
        getFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, Fragment.instantiate(this, SECTIONS[index].getName()))
                .setBreadCrumbTitle(TITLES[index])
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onBackStackChanged() {
        FragmentManager fm = getFragmentManager();
        int count = fm.getBackStackEntryCount();
        // With no entries the list is showing and the generic settings title is used. Otherwise
        // the top entry's breadcrumb resource, set in showSection, names the open section.
        setTitle(0 == count ? R.string.drawer_settings : fm.getBackStackEntryAt(count - 1).getBreadCrumbTitleRes());
    }

    @Override
    public void onBackPressed() {
        // An open section is popped back to the list first; only Back pressed on the list leaves
        // the activity.
        if (getFragmentManager().getBackStackEntryCount() > 0) {
            getFragmentManager().popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow follows the same path as Back, so from a section it returns to
        // the list.
        if (android.R.id.home == item.getItemId()) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so changes are acted on only while this
        // screen is in front. The file name must match the one PreferenceFragmentBase sets.
        getSharedPreferences("global", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        getSharedPreferences("global", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    /**
     * A feature switched on asks for the permissions it needs; otherwise the next permission
     * check would switch it off again.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key is skipped, because only a named key can be mapped to the permissions it
        // needs.
        if (null != key) {
            Permissions.requestPreferencePermissions(this, key);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Permissions.handleResult sees every result first, whatever the request code.
        Permissions.handleResult(this, permissions, grantResults);
        // code 2: "import now" in the import settings
        if (2 == requestCode && Permissions.checkPermission(this, Manifest.permission.READ_CONTACTS)) {
            // The import starts only when READ_CONTACTS is held after this result; otherwise
            // nothing is started.
            LongTaskService.startImport(this, LongTaskService.eTaskType.ImportFolder);
        }
    }
}
