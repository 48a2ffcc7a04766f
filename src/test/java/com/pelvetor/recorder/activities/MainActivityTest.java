/*
 * Tests MainActivity's navigation and error handling. The first test fills the drawer with source
 * filters and a locality entry, selects them, and then follows the back button through each layer
 * it unwinds, after checking the settings footer, the account header and the player fragment on
 * the way. The second test makes a worker thread's uncaught exception write stack.trace, and
 * checks that the next plain start offers to send it unless an error bundle is passed. The third
 * test checks that each error notification opens its own message.
 */
package com.pelvetor.recorder.activities;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.location.Address;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.fragments.PlayerFragment;
import com.pelvetor.recorder.fragments.RecordsListFragment;
import com.pelvetor.recorder.model.GeoTagStorage;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.player.PlayerService;
import com.pelvetor.recorder.utility.Formatter;
import com.pelvetor.recorder.utility.UI;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void drawerFiltersTheListAndBackUnwindsToFinish() throws Exception {
        // An incoming call with a phone number, and a note, give the drawer two source filters.
        Record in = Fixtures.record(Record.Source.CallIncoming, "5550100", 1, ".mp3");
        Fixtures.record(Record.Source.Note, null, 1, ".mp3");
        // not made visible: with no layout pass the drawer opens and closes without animation
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume();
        MainActivity a = ctl.get();
        // The rescan's results reach the list only once the main looper is idled.
        App.get().getRecords().rescan(false);
        shadowOf(getMainLooper()).idle();
        // all records, then a filter per source, then the locality tree once a record has a geotag
        Drawer drawer = drawer(a);
        // The first three items are all records and the two sources that have records.
        assertEquals(Arrays.asList(R.string.drawer_all_records, R.string.drawer_in_records, R.string.drawer_notes_records), ids(drawer));

        Address address = new Address(Locale.US);
        address.setCountryName("Iceland");
        address.setLocality("Reykjavik");
        App.get().getGeoTags().put(in, new GeoTagStorage.GeoTag(address));
        // The geotag adds items at positions 4 and 5, which have fixed ids. The test selects
        // 0x8002 below as the Reykjavik entry.
        assertEquals(Arrays.asList(0x8001, 0x8002), ids(drawer).subList(4, 6));

        // Passing true runs the item's click handling, as a tap would.
        drawer.setSelection(R.string.drawer_in_records, true);
        String incoming = Formatter.getSourceName(a, Record.Source.CallIncoming);
        assertEquals(incoming, a.getSource().getName());
        assertEquals(incoming, a.getTitle().toString());
        drawer.setSelection(0x8002, true);
        assertEquals("Reykjavik", a.getTitle().toString());

        ((ViewGroup) drawer.getStickyFooter()).getChildAt(0).performClick();
        // The footer's first child opens the settings.
        assertEquals(SettingsActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        // back: closes the drawer, leaves the player, clears the search, then the filter, then finishes
        drawer.openDrawer();
        assertTrue(drawer.isDrawerOpen());
        // The first back press only closes the drawer; the locality filter and its title remain.
        a.onBackPressed();
        assertEquals("Reykjavik", a.getTitle().toString());
        assertFalse(drawer.isDrawerOpen());
        // Made visible only now, after the drawer has opened and closed without animation.
        ctl.visible();
        // an account picked in the settings shows in the header on return
        a.getSharedPreferences("global", 0).edit().putString("account_id", "ada@example.com").commit();
        // The pause and resume stand in for returning from the settings, so the header reads the
        // new account.
        ctl.pause().resume();
        shadowOf(getMainLooper()).idle();
        assertTrue(texts(drawer.getSlider()).contains("ada@example.com"));

        // the player binds to its service; as on a device, unbinding calls no onServiceDisconnected
        PlayerService player = Robolectric.buildService(PlayerService.class).create().get();
        // bindService gets this service's binder. Disabling onServiceDisconnected on unbind
        // matches device behaviour.
        shadowOf(App.get()).setComponentNameAndServiceForBindService(new ComponentName(App.get(), PlayerService.class), player.onBind(null));
        shadowOf(App.get()).setUnbindServiceCallsOnServiceDisconnected(false);
        // Picking a record replaces the list with the player.
        a.onRecordingPicked(in, null);
        shadowOf(getMainLooper()).idle();
        assertTrue(a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof PlayerFragment);
        // Home leaves the player and brings back the records list, which is kept for the search
        // checks.
        shadowOf(a).clickMenuItem(android.R.id.home);
        shadowOf(getMainLooper()).idle();
        RecordsListFragment list = (RecordsListFragment) a.getFragmentManager().findFragmentById(R.id.fragment_container);

        MenuItem search = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("rey", true);
        // A submitted query becomes the title.
        assertEquals("rey", a.getTitle().toString());
        // Each back press removes one layer: first the search text, then the locality filter,
        // which resets the title to the app name. The third press finishes the activity.
        a.onBackPressed();
        assertNull(list.getTextFilter());
        assertEquals("Reykjavik", a.getTitle().toString());
        a.onBackPressed();
        assertNull(a.getSource());
        assertEquals(a.getString(R.string.app_name), a.getTitle().toString());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        ctl.pause().stop().destroy();
    }

    @Test
    public void anUncaughtExceptionIsOfferedOnTheNextStartUnlessAnErrorIsPassed() throws Exception {
        // The thread dies of an uncaught exception; join() waits until the handler has written
        // stack.trace.
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "worker");
        worker.start();
        worker.join();
        File trace = new File(App.get().getFilesDir(), "stack.trace");
        // The trace starts with the thread name, then the exception line, then the frames.
        assertTrue(FileUtils.readFileToString(trace, "UTF-8").startsWith("worker\njava.lang.IllegalStateException: boom\n    at "));

        Bundle error = new Bundle();
        error.putString(UI.ERROR_BUNDLE_TITLE, "Upload failed");
        error.putString(UI.ERROR_BUNDLE_DETAILS, "No account");
        // An error bundle in the intent shows that error first and leaves the trace file where it
        // is.
        Robolectric.buildActivity(MainActivity.class, new Intent(App.get(), MainActivity.class).putExtra(UI.ERROR_BUNDLE_KEY, error)).create();
        assertEquals("No account", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(trace.exists());

        // A plain start finds the trace, offers to send it, and deletes the file.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("Send report?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(trace.exists());
        SettingsActivityTest.click(AlertDialog.BUTTON_POSITIVE);
        // The report is sent through a chooser, so the text is read from the wrapped EXTRA_INTENT.
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("Report:\nworker\njava.lang.IllegalStateException: boom"));
    }

    @Test
    public void eachErrorNotificationOpensItsOwnError() {
        UI.displayError(App.get(), "Upload failed", "No account", null, 0);
        UI.displayError(App.get(), "Record failed", "No space", null, 0);
        for (Notification n : shadowOf((NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            // Each notification's saved intent is replayed, and its dialog must show that
            // notification's own text, so two errors do not share one intent.
            Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).create();
            assertEquals(shadowOf(n).getContentText(), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    private static Drawer drawer(MainActivity a) throws Exception {
        // The drawer is private to MainActivity and is read by reflection.
        Field f = MainActivity.class.getDeclaredField("mDrawer");
        f.setAccessible(true);
        return (Drawer) f.get(a);
    }

    /**
     * Collects the text of every TextView in the tree, depth-first.
     */
    private static List<String> texts(View v) {
        List<String> res = new ArrayList<>();
        if (v instanceof TextView)
            res.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i)
                res.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return res;
    }

    /**
     * The identifiers of the drawer items, in display order.
     */
    private static List<Integer> ids(Drawer drawer) {
        List<Integer> ids = new ArrayList<>();
        for (IDrawerItem item : drawer.getDrawerItems())
            ids.add(item.getIdentifier());
        return ids;
    }
}
