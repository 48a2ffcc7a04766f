package com.pelvetor.recorder;

import android.support.v4.widget.DrawerLayout;
import android.widget.TextView;

import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.fragments.RecordsListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
        assertTrue(new File(app.getFilesDir(), "rec_sources.bin").getParentFile().isDirectory());
        String root = app.getSharedPreferences("global", 0).getString("rec_directory", "");
        assertTrue(root.endsWith("PelvetorRecorder"));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecordsListFragment);
        DrawerLayout drawer = findDrawer(activity.getWindow().getDecorView());
        assertNotNull(drawer);
        assertEquals(activity.getString(R.string.app_name), activity.getTitle().toString());
    }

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
