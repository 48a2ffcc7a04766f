/*
 * Test helpers that build recordings as real tone files, write their metadata through
 * RecordsFileIO, register their duration with the shadow media player, start MainActivity on them
 * and then read back the list rows, drawer, toolbar menu and search results. The scan helpers
 * rescan the records store and then idle the main looper, so results posted from a background scan
 * reach the adapter before a test asserts. player() creates a PlayerService and wires its binder
 * for bindService, and deliver() then passes it the start intents the app recorded. The nested
 * Contacts provider answers lookups for a single contact. Each test calls stop() at the end to
 * tear down the activity and the playback session.
 */
package com.pelvetor.recorder.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.Audio;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.player.PlayerService;
import com.pelvetor.recorder.views.RecordsAdapter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Records made of real audio files under the records root, the app started on them, and the
 * player service driven as the system would (Robolectric only records startService).
 */
public class Records {
    /**
     * Milliseconds in a day, 86,400,000; the long literal keeps multiples long, since 40 * DAY is
     * 3,456,000,000 and would overflow int.
     */
    static final long DAY = 24 * 3600 * 1000L;

    /**
     * Creates a tone file of the given length in the folder for src, stores the date and the
     * length in milliseconds, and sets the interlocutor only when phone is non-null; person may be
     * null. The tags are written to the file and the duration is registered for playback.
     */
    static Record make(Record.Source src, String name, int seconds, long date, String title, String note,
                       String phone, String person) throws Exception {
        File dir = App.get().getRecords().getPath(src);
        // The folder may not exist on a fresh test filesystem; the result is ignored because
        // mkdirs returns false when the folder is already there.
        dir.mkdirs();
        Record rec = new Record(Audio.tone(new File(dir, name), seconds));
        rec.setSource(src);
        rec.setDate(new Date(date));
        rec.setLength(seconds * 1000L);
        rec.setTitle(title);
        if (note != null)
            rec.setNote(note);
        if (phone != null) {
            Record.Person p = new Record.Person();
            p.Phone = phone;
            p.Name = person;
            rec.setInterlocutor(p);
        }
        // The scan reads back what is written here, so a failed write fails the test at this point
        // instead of later.
        assertTrue(RecordsFileIO.toFile(rec));
        media(rec.getFile(), seconds);
        return rec;
    }

    static void media(File file, int seconds) {
        // ShadowMediaPlayer only knows sources registered this way; 12 seconds becomes a MediaInfo
        // with a duration of 12000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    static void idle() {
        // Runs every task already queued on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the running scan, then lets its result reach the list on the main thread. */
    static void settle() {
        App.get().getRecords().rescan(false);
        idle();
    }

    /** What a fresh scan reads back from the files. */
    static Record reread(File file) {
        // Invalidating first makes the rescan read the files again instead of returning the cached
        // list; the result is null when no scanned record has this file.
        App.get().getRecords().invalidate();
        for (Record r : App.get().getRecords().rescan(false))
            if (r.getFile().equals(file))
                return r;
        return null;
    }

    static ActivityController<MainActivity> start() {
        // setup() runs the activity through create, start and resume, and visible() attaches its
        // window so findViewById and clicks work. settle() then lets the first scan fill the list.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup().visible();
        settle();
        return c;
    }

    /** Ends the activity and any playback session, which is static in PlayerService. */
    static void stop(ActivityController<MainActivity> c) {
        if (c != null)
            c.pause().stop().destroy();
        // A service is created and destroyed even when c is null, so a test that fails before
        // start still ends playback.
        Robolectric.buildService(PlayerService.class).create().destroy();
    }

    static ListView list(Activity a) {
        return (ListView) a.findViewById(android.R.id.list);
    }

    static View row(Activity a, int i) {
        ListView l = list(a);
        // Inflates a fresh row from the adapter instead of reading an on-screen child, so it works
        // without layout; each call returns a new view.
        return l.getAdapter().getView(i, null, l);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int i) {
        ListView l = list(a);
        // The position is also passed as the id; idle() runs whatever the click posted.
        l.performItemClick(row(a, i), i, i);
        idle();
    }

    /**
     * Depth-first search that includes v itself and returns the first match, or null when nothing
     * matches.
     */
    public static View find(View v, Class<?> cls) {
        if (cls.isInstance(v))
            return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); ++i) {
                View r = find(((ViewGroup) v).getChildAt(i), cls);
                if (r != null)
                    return r;
            }
        return null;
    }

    static List<String> titles(Activity a) {
        List<String> res = new ArrayList<>();
        for (int i = 0; i < list(a).getAdapter().getCount(); ++i)
            res.add(text(row(a, i), R.id.title));
        return res;
    }

    /** Taps the drawer item with this name. */
    static void drawer(Activity a, String name) {
        RecyclerView rv = (RecyclerView) find(a.getWindow().getDecorView(), RecyclerView.class);
        // Without a measure and layout pass the RecyclerView creates no child views, so it is
        // given a fixed 600 by 2000 size to lay out its items.
        rv.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 600, 2000);
        for (int i = 0; i < rv.getChildCount(); ++i) {
            TextView t = (TextView) rv.getChildAt(i).findViewById(R.id.material_drawer_name);
            if (t != null && name.equals(t.getText().toString())) {
                rv.getChildAt(i).performClick();
                return;
            }
        }
        // Reached only when no laid-out item has this name.
        fail("no drawer item " + name);
    }

    static MenuItem menu(Activity a, int id) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /** Types into the list's search box and waits for the background search. */
    static void search(Activity a, String query) throws InterruptedException {
        ((SearchView) menu(a, R.id.action_search).getActionView()).setQuery(query, false);
        RecordsAdapter adapter = (RecordsAdapter) list(a).getAdapter();
        // Polls up to 1000 times at 10 ms, about ten seconds, idling each round so a result posted
        // from the search thread is applied; the assertion fails if the search is still running.
        for (int i = 0; i < 1000 && adapter.isSearching(); ++i) {
            Thread.sleep(10);
            idle();
        }
        assertFalse(adapter.isSearching());
    }

    /** A created player service whose binder the fragment gets when it binds. */
    static ServiceController<PlayerService> player() {
        ServiceController<PlayerService> sc = Robolectric.buildService(PlayerService.class).create();
        App app = App.get();
        // Binding to PlayerService now hands the fragment this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                sc.get().onBind(null));
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false); // as on a device
        return sc;
    }

    /** Hands the intents the app sent to PlayerService over to it. */
    static void deliver(ServiceController<PlayerService> sc) {
        Intent i;
        // Drains every recorded start; only intents aimed at PlayerService are delivered, each
        // with flags 0 and start id 1, and the others are dropped.
        while ((i = shadowOf(App.get()).getNextStartedService()) != null)
            if (PlayerService.class.getName().equals(i.getComponent().getClassName()))
                sc.withIntent(i).startCommand(0, 1);
        idle();
    }

    /** Contacts provider with one contact, 7 "Ada Lovelace" with a photo, reached by the number +15550100. */
    public static class Contacts extends ContentProvider {
        /**
         * The number that phone_lookup resolves to the contact with id 7.
         */
        static final String PHONE = "+15550100";

        static void install() {
            // Registered under the contacts authority, with READ_CONTACTS granted, so the app's
            // contact queries reach this provider.
            Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
            shadowOf(App.get()).grantPermissions(android.Manifest.permission.READ_CONTACTS);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            String path = uri.getPath();
            // A photo query returns one row holding a 2x2 bitmap encoded as PNG in the Photo.PHOTO
            // column.
            if (path.equals("/contacts/7/photo")) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
                MatrixCursor c = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO});
                c.addRow(new Object[]{png.toByteArray()});
                return c;
            }
            // A phone lookup matches when its last path segment is PHONE; a query on /contacts
            // matches when its first selection argument is "7".
            boolean ada = path.startsWith("/phone_lookup/") ? PHONE.equals(uri.getLastPathSegment())
                    : path.equals("/contacts") && args != null && "7".equals(args[0]);
            // Any other query gets no cursor.
            if (!ada)
                return null;
            MatrixCursor c = new MatrixCursor(new String[]{"_id", "lookup", "display_name"});
            c.addRow(new Object[]{7L, "k7", "Ada Lovelace"});
            return c;
        }

        @Override
        public boolean onCreate() {
            // Nothing to set up; insert, update and delete below change nothing.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }
}
