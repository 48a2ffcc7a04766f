/*
 * Checks that a fresh start under Robolectric leaves the app in its first-run state. The state
 * checked is the files directory, the default recordings directory saved in the "global"
 * preferences, and a MainActivity that shows the records list inside a drawer with the app name as
 * its title. The activity is driven through its full lifecycle and torn down at the end.
 */
package com.pelvetor.recorder;

import android.support.v4.widget.DrawerLayout;

import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.fragments.RecordsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndShowsTheRecordsListWithItsDrawer() {
        App app = App.get();
        assertNotNull(app);
        // Only the parent directory is checked, because the file itself need not exist yet.
        assertTrue(new File(app.getFilesDir(), "rec_sources.bin").getParentFile().isDirectory());
        String root = app.getSharedPreferences("global", 0).getString("rec_directory", "");
        assertTrue(root.endsWith("PelvetorRecorder"));

        // setup() runs create, start, postCreate, resume and visible in order, so the layout and
        // fragments are in place before the checks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecordsListFragment);
        // Searched from the decor view, because no id for the drawer is used.
        DrawerLayout drawer = findDrawer(activity.getWindow().getDecorView());
        assertNotNull(drawer);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
        controller.pause().stop().destroy();
    }

    /**
     * Depth-first, pre-order search that returns the first DrawerLayout found, or null when the
     * tree holds none.
     */
    static DrawerLayout findDrawer(android.view.View v) {
        if (v instanceof DrawerLayout)
            return (DrawerLayout) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); ++i) {
                DrawerLayout d = findDrawer(((android.view.ViewGroup) v).getChildAt(i));
                if (d != null)
                    return d;
            }
        return null;
    }
}
