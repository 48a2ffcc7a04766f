/*
 * Robolectric tests of the records list screen, each covering one flow end to end on real files.
 * The first checks the empty state, the deletion of a record older than the configured lifetime on
 * rescan, the newest-first order and the contents of each row. The second filters by drawer folder
 * and locality, searches text across titles, notes and transcriptions, and picks a contact
 * suggestion. The third opens a record, handles a missing file, and shares, transcribes and
 * deletes a multi-selection. The After method ends the activity and any playback after each test.
 */
package com.pelvetor.recorder.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.support.v7.widget.SearchView;
import android.widget.ImageView;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.Audio;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.model.GeoTagStorage;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.player.PlayerService;
import com.pelvetor.recorder.views.SuggestionsAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

import static com.pelvetor.recorder.fragments.Records.*;
import static com.pelvetor.recorder.model.Record.Source.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RecordsListTest {
    /**
     * Set by each test; stop() accepts null when a test fails before start().
     */
    private ActivityController<MainActivity> mC;

    @After
    public void tearDown() {
        stop(mC);
    }

    private static int icon(View row, int id) {
        Drawable d = ((ImageView) row.findViewById(id)).getDrawable();
        // The shadow reports the resource id the drawable was loaded from, so icons can be
        // compared with R.drawable ids.
        return shadowOf(d).getCreatedFromResId();
    }

    @Test
    public void browseNewestFirstWithEmptyStateRescanAndLifetime() throws Exception {
        long now = System.currentTimeMillis();
        SystemClock.setCurrentTimeMillis(now); // the framework's clock (DateUtils.isToday)
        mC = start();
        MainActivity a = mC.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.records_empty_layout).getVisibility());
        assertTrue(text(a.findViewById(R.id.records_empty_layout), R.id.records_empty_text).startsWith("No recordings yet."));

        // A 30-day lifetime that does not depend on upload status, so the record dated 40 days
        // back is past its lifetime.
        App.get().getSharedPreferences("global", 0).edit().putString("records_lifetime", "30")
                .putBoolean("records_delete_uploaded_only", false).commit();
        Record old = make(CallIncoming, "old.mp3", 2, now - 40 * DAY, "Old", null, "+15550199", "Old Man");
        make(CallIncoming, "in.mp3", 12, now - DAY, "Ada", null, Contacts.PHONE, "Ada Lovelace");
        make(CallOutgoing, "out.m4a", 12, now - 2 * DAY, "Bob", null, "+15550111", null);
        make(Note, "note.m4a", 12, now, "Shopping", "milk and bread", null, null);

        mC.pause().resume(); // back in the app: the list is rescanned
        settle();

        assertFalse(old.getFile().exists());
        assertEquals(View.GONE, a.findViewById(R.id.records_empty_layout).getVisibility());
        assertEquals(3, list(a).getAdapter().getCount());
        // Newest first: the note dated now, the incoming call a day ago, then the outgoing call
        // two days ago.
        View note = row(a, 0), in = row(a, 1), out = row(a, 2);
        assertEquals("Shopping", text(note, R.id.title));
        assertEquals("milk and bread", text(note, R.id.details));
        // A recording from today shows only the time; the one from yesterday below also shows an
        // abbreviated date.
        assertEquals(DateUtils.formatDateTime(a, now, DateUtils.FORMAT_SHOW_TIME), text(note, R.id.date));
        assertEquals(R.drawable.note, icon(note, R.id.image));
        assertEquals("Ada", text(in, R.id.title));
        assertEquals("", text(in, R.id.details));
        // The 12-second length is formatted as 00:12, followed by more text in parentheses.
        assertTrue(text(in, R.id.meta).startsWith("00:12 ("));
        assertEquals(DateUtils.formatDateTime(a, now - DAY, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE
                | DateUtils.FORMAT_ABBREV_MONTH), text(in, R.id.date));
        assertEquals(R.drawable.in_big, icon(in, R.id.type));
        // Initials taken from the interlocutor's name; the outgoing call has no name, so its
        // contact icon is invisible.
        assertEquals("AL", text(in, R.id.contacticon));
        assertEquals(View.VISIBLE, in.findViewById(R.id.contacticon).getVisibility());
        assertEquals(R.drawable.out_big, icon(out, R.id.type));
        assertEquals(View.INVISIBLE, out.findViewById(R.id.contacticon).getVisibility());
    }

    @Test
    public void filterByDrawerFolderLocalityAndTextSearchWithContactSuggestions() throws Exception {
        // Installed before start so contact lookups made while the list loads find the provider.
        Contacts.install();
        long now = System.currentTimeMillis();
        Record ada = make(CallIncoming, "ada.mp3", 12, now - DAY, "Ada call", null, Contacts.PHONE, "Ada Lovelace");
        Transcription t = new Transcription();
        // Four timed entries; the last one carries two alternative words.
        t.entries = new Transcription.Entry[]{new Transcription.Entry(0, 1000, new String[]{"the"}),
                new Transcription.Entry(1000, 2000, new String[]{"invoice"}), new Transcription.Entry(2000, 3000, new String[]{"is"}),
                new Transcription.Entry(3000, 4000, new String[]{"paid", "payed"})};
        ada.setTranscription(t);
        // Rewritten so the transcription is stored with the file.
        RecordsFileIO.toFile(ada);
        make(CallOutgoing, "bob.m4a", 12, now - 2 * DAY, "Bob call", "invoice sent", "+15550111", null);
        Record shop = make(Note, "shop.m4a", 12, now - 3 * DAY, "Shopping", "milk and bread", null, null);
        Record walk = make(Note, "walk.m4a", 12, now - 4 * DAY, "Walk", null, null, null);
        // a file whose tag has no dates, as older imports left them
        Record bare = new Record(Audio.tone(new File(App.get().getRecords().getPath(CallIncoming), "bare.mp3"), 2));
        bare.setSource(CallIncoming);
        RecordsFileIO.toFile(bare);
        mC = start();
        MainActivity a = mC.get();
        Address paris = new Address(Locale.US);
        paris.setCountryName("France");
        paris.setLocality("Paris");
        App.get().getGeoTags().put(shop, new GeoTagStorage.GeoTag(paris)); // as a recording geotags itself
        App.get().getGeoTags().put(walk, new GeoTagStorage.GeoTag(paris));
        idle();

        drawer(a, "Incoming calls");
        // The undated file was written just now, so it sorts above the call dated a day ago and
        // shows an empty title.
        assertEquals(Arrays.asList("", "Ada call"), titles(a)); // undated: by file time
        assertEquals("Incoming calls", a.getTitle().toString());
        drawer(a, "Voice notes");
        assertEquals(Arrays.asList("Shopping", "Walk"), titles(a));
        // a locality picked while a rescan is pending lists what the rescan finds
        walk.getFile().delete();
        App.get().getRecords().invalidate();
        drawer(a, "France");
        assertEquals(Arrays.asList("Shopping"), titles(a));
        assertEquals("France", a.getTitle().toString());
        // Lets the pending rescan finish before the next filter is chosen.
        settle();
        drawer(a, "All records");
        assertEquals("Pelvetor Recorder", a.getTitle().toString());

        // Matching ignores case: the outgoing call matches on its note and the incoming call on
        // its transcription.
        search(a, "INVOICE");
        assertEquals(Arrays.asList("Ada call", "Bob call"), titles(a));
        // Every word has to match; "pai" matches the start of "paid" in the transcription, which
        // the outgoing call lacks.
        search(a, "invoice pai");
        assertEquals(Arrays.asList("Ada call"), titles(a));
        // The words can match different fields: "bre" is in the note and "shop" in the title; the
        // query becomes the title.
        search(a, "bre shop");
        assertEquals(Arrays.asList("Shopping"), titles(a));
        assertEquals("bre shop", a.getTitle().toString());
        a.onBackPressed();
        // Back closes the search: the two calls, Shopping and the undated file, since the Walk
        // file was deleted.
        assertEquals(4, titles(a).size());
        // a search left before it ends leaves the whole list too
        ((SearchView) menu(a, R.id.action_search).getActionView()).setQuery("invoice", false);
        a.onBackPressed();
        // Gives a search that was left early time to post its result; the list has to stay whole
        // and the progress view hidden.
        Thread.sleep(1000);
        idle();
        assertEquals(4, titles(a).size());
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());

        SearchView.SearchAutoComplete box = (SearchView.SearchAutoComplete) menu(a, R.id.action_search).getActionView()
                .findViewById(R.id.search_src_text);
        // Suggestions start after two typed characters.
        assertEquals(2, box.getThreshold());
        SuggestionsAdapter suggestions = (SuggestionsAdapter) box.getAdapter();
        // "lov" matches the single contact by name through the provider.
        suggestions.changeCursor(suggestions.runQuery("lov"));
        assertEquals(1, suggestions.getCount());
        View contact = suggestions.getView(0, null, list(a));
        assertEquals("Ada Lovelace", text(contact, R.id.suggest_name));
        // Picking the suggestion filters to that contact's records and shows the name as the
        // title.
        box.getOnItemClickListener().onItemClick(null, contact, 0, 0);
        idle();
        assertEquals(Arrays.asList("Ada call"), titles(a));
        assertEquals("Ada Lovelace", a.getTitle().toString());
    }

    @Test
    public void openRecordOrMissingFileAndMultiSelectDeleteShareTranscribe() throws Exception {
        long now = System.currentTimeMillis();
        Record a1 = make(CallIncoming, "a1.mp3", 12, now - DAY, "One", null, "+15550111", null);
        Record a2 = make(CallOutgoing, "a2.m4a", 12, now - 2 * DAY, "Two", null, "+15550112", null);
        Record a3 = make(Note, "a3.m4a", 12, now - 3 * DAY, "Three", null, null, null);
        mC = start();
        MainActivity a = mC.get();

        // Without the bound service the click could not open the player.
        player();
        click(a, 0);
        assertTrue(a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof PlayerFragment);
        // The start intent the list sent carries the record's file path.
        assertEquals(a1.getFile().getAbsolutePath(), shadowOf(App.get()).getNextStartedService().getStringExtra(PlayerService.EXTRA_FILE));
        a.onBackPressed();
        idle();
        // The row is still listed, but its file is gone, so the click shows a toast and stays on
        // the list.
        a2.getFile().delete();
        click(a, 1);
        assertEquals("The recording file was not found", ShadowToast.getTextOfLatestToast());
        assertTrue(a.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecordsListFragment);
        settle();
        assertEquals(Arrays.asList("One", "Three"), titles(a));

        // A long click starts selection; select all then picks both remaining rows, which are
        // shared as two streams.
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), row(a, 0), 0, 0);
        idle();
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_records_select_all));
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_records_share));
        Intent share = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(2, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());

        list(a).getOnItemLongClickListener().onItemLongClick(list(a), row(a, 0), 0, 0);
        // A fresh selection: a long click on the first row, then a plain click adds the second.
        list(a).getOnItemClickListener().onItemClick(list(a), row(a, 1), 1, 1);
        idle();
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_records_transcribe));
        // Confirms the transcription dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("2 records were sent for transcription", ShadowToast.getTextOfLatestToast());
        assertTrue(App.get().getTranscribe().isEnqueued(a1) && App.get().getTranscribe().isEnqueued(a3));

        // Only Three is selected, so deleting removes just its file.
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), row(a, 1), 1, 1);
        idle();
        assertTrue(shadowOf(a).clickMenuItem(R.id.action_records_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(a3.getFile().exists());
        assertEquals(Arrays.asList("One"), titles(a));
    }
}
