/*
 * Robolectric tests of PlayerFragment in MainActivity working with PlayerService. They cover
 * playback, pause, seeking, media buttons and earpiece routing, and returning to running playback
 * from a new activity. They also check notes and bookmarks stored in the record tag of m4a and mp3
 * files, and transcripts split by speaker with highlighting, word popups, search and edits. The
 * last test covers rename, call back, share and delete from the player menu. Records are written
 * to disk with make and opened by clicking their list row, after which the service is served with
 * deliver. Playback time advances as the main looper is idled, so play(ms) stands for elapsed
 * listening. Results are checked on views, on the service, and by rereading the files.
 */
package com.pelvetor.recorder.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.coremedia.iso.IsoFile;
import com.googlecode.mp4parser.boxes.apple.AppleNameBox;
import com.googlecode.mp4parser.util.Path;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.Audio;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.model.Bookmark;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.player.PlayerService;
import com.pelvetor.recorder.player.RemoteControlClientReceiver;
import com.pelvetor.recorder.views.BookmarkView;
import com.pelvetor.recorder.views.TranscriptView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static com.pelvetor.recorder.fragments.Records.*;
import static com.pelvetor.recorder.model.Record.Source.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Record dates are set relative to this one instant, which fixes their list order within a
     * test.
     */
    private final long mNow = System.currentTimeMillis();
    private ActivityController<MainActivity> mC;
    private MainActivity mA;
    private ServiceController<PlayerService> mS;

    @Before
    public void setUp() {
        // The service controller exists before any activity, because open needs it to deliver to
        // right after the first click.
        mS = player();
    }

    @After
    public void tearDown() {
        stop(mC);
    }

    /**
     * Starts the activity only on the first call. Each call clicks list row `row` and then serves
     * the player service.
     */
    private void open(int row) {
        if (mC == null) {
            mC = start();
            mA = mC.get();
        }
        click(mA, row);
        deliver(mS);
    }

    /**
     * Returns the fragment in fragment_container. The cast fails whenever the list is showing
     * there instead.
     */
    private PlayerFragment fragment() {
        return (PlayerFragment) mA.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private View view(int id) {
        return fragment().getView().findViewById(id);
    }

    /**
     * Pressing back and idling leaves the player. The tests below show this pauses or stops
     * playback and saves pending note and bookmark edits.
     */
    private void leave() {
        mA.onBackPressed();
        idle();
    }

    /**
     * With autostart off, opening a record leaves playback paused until something starts it.
     */
    private static void noAutostart() {
        App.get().getSharedPreferences("global", 0).edit().putBoolean("playback_autostart", false).commit();
    }

    /**
     * Feeds a key-down media button straight to RemoteControlClientReceiver, then serves the
     * service so the effect shows at once.
     */
    private void media(int key) {
        new RemoteControlClientReceiver().onReceive(mA, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        deliver(mS);
    }

    /**
     * Advances the main looper by ms. While the service plays, this is the playback time the views
     * then show.
     */
    private static void play(long ms) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playPauseSeekAndLeaveWithMediaButtonAndEarpiece() throws Exception {
        make(Note, "memo.m4a", 12, mNow, "Memo", null, null, null);
        open(0); // autostart
        PlayerService ps = mS.get();
        assertFalse(ps.isPaused());
        play(3000);
        assertEquals("00:03", ((TextView) view(R.id.elapsed)).getText().toString());
        assertEquals("/00:12", ((TextView) view(R.id.length)).getText().toString());
        SeekBar bar = (SeekBar) view(R.id.words_play_seek);
        // Three seconds into a 12 s record is a quarter, so the seek bar's progress is max / 4.
        assertEquals(bar.getMax() / 4, bar.getProgress());

        view(R.id.playpause).performClick();
        assertTrue(ps.isPaused());
        fragment().onStartTrackingTouch(bar);
        bar.setProgress(bar.getMax() / 2);
        fragment().onStopTrackingTouch(bar);
        idle();
        // Dragging to half while paused puts playback at 12000 / 2 = 6000 ms.
        assertEquals(6000, ps.getPosition());
        // HEADSETHOOK toggles playback, here resuming it.
        media(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(ps.isPaused());

        AudioManager am = (AudioManager) mA.getSystemService(Context.AUDIO_SERVICE);
        assertTrue(shadowOf(mA).clickMenuItem(R.id.menu_earphone));
        idle();
        assertEquals("Playing through the earpiece", ShadowToast.getTextOfLatestToast());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertFalse(ps.isPaused());
        // Switching to the earpiece sets MODE_IN_COMMUNICATION and keeps playing from about the
        // same place, within 300 ms of 6000.
        assertEquals(6000, ps.getPosition(), 300);

        leave();
        assertFalse(PlayerService.IsRunning(mA));
        assertTrue(ps.isPaused());
        // Leaving stops the service, leaves it paused and restores MODE_NORMAL.
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());

        // no playback: the media button starts the record the player shows, on the earpiece kept
        noAutostart();
        open(0);
        assertTrue(ps.isPaused());
        media(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertFalse(ps.isPaused());
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        // MEDIA_STOP ends the service instead of pausing it.
        media(KeyEvent.KEYCODE_MEDIA_STOP);
        assertFalse(PlayerService.IsRunning(mA));
    }

    @Test
    public void runningPlaybackIsReturnedToFromANewScreen() throws Exception {
        make(CallIncoming, "call.mp3", 12, mNow, "Call", null, "+15550111", null);
        open(0);
        play(2000);
        mC.pause().stop().destroy(); // the app goes away, the playback goes on
        assertTrue(PlayerService.IsRunning(App.get()));

        // A new visible MainActivity has to show the player of the running record again.
        mC = Robolectric.buildActivity(MainActivity.class).setup().visible();
        mA = mC.get();
        idle();
        assertEquals("Call", ((TextView) view(R.id.rv).findViewById(R.id.title)).getText().toString());
        play(1000);
        // Two seconds before and one now give 00:03, so playback went on while no activity
        // existed.
        assertEquals("00:03", ((TextView) view(R.id.elapsed)).getText().toString());
        assertFalse(mS.get().isPaused());
    }

    /**
     * Collects the BookmarkViews among the transcript container's direct children, in display
     * order, and skips every other child.
     */
    private List<BookmarkView> bookmarks() {
        List<BookmarkView> res = new ArrayList<>();
        ViewGroup t = (ViewGroup) view(R.id.transcript);
        for (int i = 0; i < t.getChildCount(); ++i)
            if (t.getChildAt(i) instanceof BookmarkView)
                res.add((BookmarkView) t.getChildAt(i));
        return res;
    }

    /**
     * Returns the latest popup's content, asserting first that the popup is still showing.
     */
    private static View popup() {
        PopupWindow pw = shadowOf(App.get()).getLatestPopupWindow();
        assertTrue(pw.isShowing());
        return pw.getContentView();
    }

    @Test
    public void noteAndBookmarksAreSavedInTheRecordTagOfMp4AndMp3() throws Exception {
        noAutostart();
        Record memo = make(Note, "memo.m4a", 12, mNow, "Memo", null, null, null);
        Record call = make(CallIncoming, "call.mp3", 12, mNow - DAY, "Call", null, "+15550111", null);
        // Row 0 is the memo and row 1 the call, a DAY older. Each gets a note and one bookmark at
        // time 0.
        for (int i = 0; i < 2; ++i) {
            open(i);
            EditText note = (EditText) view(R.id.note);
            note.requestFocus();
            note.setText("remember " + i);
            note.clearFocus(); // written on focus loss
            view(R.id.bookmark).performClick();
            view(R.id.bookmark).performClick();
            // A second bookmark at the same moment is refused with a toast, so only one remains.
            assertEquals("A bookmark already exists at this moment", ShadowToast.getTextOfLatestToast());
            leave();
        }
        // Rereading both files shows the note and bookmark held in the tag of the m4a and of the
        // mp3 alike.
        for (Record r : new Record[]{reread(memo.getFile()), reread(call.getFile())}) {
            assertEquals("remember " + (r.getSource() == Note ? 0 : 1), r.getNote());
            assertEquals(1, r.getBookmarks().size());
            assertEquals(0, r.getBookmarks().get(0).Time);
        }

        open(0);
        SeekBar bar = (SeekBar) view(R.id.words_play_seek);
        fragment().onStartTrackingTouch(bar); // dragged while stopped: where the bookmark goes
        bar.setProgress(bar.getMax() / 2);
        fragment().onStopTrackingTouch(bar);
        // The new bookmark at 6 s shows after the one at 0, as the second BookmarkView.
        view(R.id.bookmark).performClick();
        bookmarks().get(1).findViewById(R.id.bkmk_label).performClick();
        View edit = popup();
        ((EditText) edit.findViewById(R.id.bkmk_name)).setText("Price");
        edit.findViewById(R.id.time_inc).performClick();
        assertEquals("00:11", ((EditText) edit.findViewById(R.id.bkmk_time)).getText().toString());
        ((EditText) edit.findViewById(R.id.bkmk_time)).setText("0:09");
        // Dismissing the popup applies the name and time, so the label then reads "Price 00:09".
        shadowOf(App.get()).getLatestPopupWindow().dismiss();
        idle();
        assertEquals("Price 00:09", ((TextView) bookmarks().get(1).findViewById(R.id.bkmk_label)).getText().toString());

        bookmarks().get(1).findViewById(R.id.play).performClick();
        deliver(mS);
        assertEquals(9000, mS.get().getPosition());
        // Play on a bookmark seeks to its time and starts playback.
        assertFalse(mS.get().isPaused());
        bookmarks().get(0).findViewById(R.id.bkmk_label).performClick();
        popup().findViewById(R.id.delete).performClick();
        idle();
        // Deleting the bookmark at 0 leaves only Price.
        assertEquals(1, bookmarks().size());
        leave(); // saved now that playback stops
        Record r = reread(memo.getFile());
        assertEquals("remember 0", r.getNote());
        assertEquals(1, r.getBookmarks().size());
        Bookmark b = r.getBookmarks().get(0);
        assertEquals("Price", b.Name);
        assertEquals(9000, b.Time);
    }

    /**
     * Returns the TranscriptView inside child `part` of the transcript container. Inserting a
     * bookmark shifts these indices.
     */
    private TranscriptView transcript(int part) {
        return (TranscriptView) ((ViewGroup) view(R.id.transcript)).getChildAt(part).findViewById(R.id.transcript_view);
    }

    /**
     * Flattens the spans of one type into start and end pairs in getSpans order. For example, one
     * highlight over "Hello ada" gives {0, 9}.
     */
    private static int[] spans(TextView tv, Class<?> type) {
        Spanned s = (Spanned) tv.getText();
        Object[] all = s.getSpans(0, s.length(), type);
        int[] res = new int[all.length * 2];
        for (int i = 0; i < all.length; ++i) {
            res[2 * i] = s.getSpanStart(all[i]);
            res[2 * i + 1] = s.getSpanEnd(all[i]);
        }
        return res;
    }

    /** Taps a transcript view at x (Robolectric lays text out coarsely: its first or last word). */
    private static View tap(TranscriptView tv, float x) {
        // One pixel below the top padding, the touch falls on the first text line. An ACTION_UP
        // alone is enough to open the word popup.
        float y = tv.getTotalPaddingTop() + 1;
        tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        return popup();
    }

    /**
     * Sets the action bar search query without submitting it, and the transcript highlights follow
     * the new text.
     */
    private void search(String query) {
        android.support.v7.widget.SearchView sv = (android.support.v7.widget.SearchView) menu(mA, R.id.menu_search).getActionView();
        sv.setQuery(query, false);
    }

    @Test
    public void transcriptPerSpeakerWithHighlightWordPopupSearchCopyAndViewMode() throws Exception {
        Record call = make(CallIncoming, "call.mp3", 12, mNow, "Call", null, "+15550111", null);
        Transcription t = new Transcription();
        // There is one word per 1000 ms entry, five in all, and "paris" carries "parish" as a
        // variant.
        String[][] words = {{"hello"}, {"ada"}, {"paris", "parish"}, {"x"}, {"b"}};
        t.entries = new Transcription.Entry[words.length];
        for (int i = 0; i < words.length; ++i)
            t.entries[i] = new Transcription.Entry(1000 * i, 1000 * i + 1000, words[i]);
        // Speaker 1 covers 0 to 2000 ms (hello, ada) and speaker 2 covers 2000 to 5000 ms (paris,
        // x, b), which gives two transcript parts.
        t.lines = new Transcription.Line[]{new Transcription.Line(0, 2000, 1), new Transcription.Line(2000, 5000, 2)};
        call.setTranscription(t);
        RecordsFileIO.toFile(call);
        open(0);
        assertEquals(2, ((ViewGroup) view(R.id.transcript)).getChildCount()); // me, then the other speaker
        // Words are joined by spaces, and the first word of each part is capitalized.
        assertEquals("Hello ada", transcript(0).getText().toString());
        assertEquals("Paris x b", transcript(1).getText().toString());
        play(1500);
        // At 1.5 s the whole first part, 0 to 9, is colored, and the second part not yet.
        assertArrayEquals(new int[]{0, 9}, spans(transcript(0), ForegroundColorSpan.class));
        assertArrayEquals(new int[0], spans(transcript(1), ForegroundColorSpan.class));
        play(2000);
        // At 3.5 s the colored span covers "Paris x", 0 to 7, up to the word now playing.
        assertArrayEquals(new int[]{0, 7}, spans(transcript(1), ForegroundColorSpan.class));

        ViewGroup paris = (ViewGroup) tap(transcript(1), 0);
        assertEquals("paris", ((EditText) paris.findViewById(R.id.editor)).getText().toString());
        paris.getChildAt(paris.getChildCount() - 3).performClick(); // the variant "parish"
        // Choosing the variant replaces the word, written in its lowercase stored form.
        assertEquals("parish x b", transcript(1).getText().toString());
        search("B");
        // "B" matches "b" at 9 to 10 regardless of case.
        assertArrayEquals(new int[]{9, 10}, spans(transcript(1), BackgroundColorSpan.class));
        search("x"); // the highlight of the last word goes
        assertArrayEquals(new int[]{7, 8}, spans(transcript(1), BackgroundColorSpan.class));
        EditText editor = (EditText) tap(transcript(1), 200).findViewById(R.id.editor); // "b"
        editor.setText("Louvre");
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals("parish x Louvre", transcript(1).getText().toString());
        search("louvre"); // case as the list search matches
        // "Louvre" spans 9 to 15 in "parish x Louvre".
        assertArrayEquals(new int[]{9, 15}, spans(transcript(1), BackgroundColorSpan.class));

        tap(transcript(1), 0).findViewById(R.id.bookmark).performClick(); // bookmark at "parish"
        assertTrue(((ViewGroup) view(R.id.transcript)).getChildAt(1) instanceof BookmarkView);
        tap(transcript(0), 0).findViewById(R.id.playText).performClick(); // play from "Hello"
        idle();
        // Playing from the tapped word puts the position within 100 ms of 0.
        assertEquals(0, mS.get().getPosition(), 100);

        shadowOf(mA).clickMenuItem(R.id.menu_copy); // handled, though reported as not
        TextView copy = (TextView) ((ViewGroup) view(R.id.transcript)).getChildAt(0);
        // Copy mode puts a selectable TextView holding the whole transcript, edits included, first
        // in the container.
        assertTrue(copy.isTextSelectable());
        assertTrue(copy.getText().toString().contains("Louvre"));
        leave(); // dismisses copy mode
        play(1000);
        // After copy mode ends, the speaker parts are back.
        assertEquals("Hello ada", transcript(0).getText().toString());

        assertTrue(shadowOf(mA).clickMenuItem(R.id.menu_dialog));
        TranscriptView flow = (TranscriptView) ((ViewGroup) view(R.id.transcript)).getChildAt(0); // no speakers
        flow.set(t, fragment(), 9000, -1); // a range without words shows no text
        // 9000 is past the last entry's end at 5000, so the range covers no word.
        assertEquals("", flow.getText().toString());
        leave();
        Record r = reread(call.getFile());
        assertEquals(Transcription.TranscriptDisplayMode.flow, r.getTranscriptViewMode());
        assertArrayEquals(new String[]{"parish", "paris"}, r.getTranscription().entries[2].variants);
        assertArrayEquals(new String[]{"Louvre", "b"}, r.getTranscription().entries[4].variants);
        // The reread file holds flow mode, each edited word's new text first with its old text as
        // a variant, and the bookmark at 2000 ms, where "parish" starts.
        assertEquals(2000, r.getBookmarks().get(0).Time);
    }

    /**
     * Confirms the rename dialog with the new title, then idles so the file move completes.
     */
    private void rename(String title) {
        assertTrue(shadowOf(mA).clickMenuItem(R.id.menu_rename));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(title);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void renameCallBackShareAndDeleteFromThePlayer() throws Exception {
        noAutostart();
        Record memo = make(Note, "memo.m4a", 12, mNow - 60000, "Memo", null, null, null);
        Record call = make(CallOutgoing, "call.mp3", 12, mNow - DAY, "Call", null, "+15550111", null);
        Record bare = new Record(Audio.tone(new File(memo.getFile().getParent(), "bare.m4a"), 2)); // a tag without dates
        bare.setSource(Note);
        RecordsFileIO.toFile(bare);
        // Row 1 is the memo. The dateless bare record lists first, and the call, a DAY old, lists
        // last.
        open(1);
        // A note has no number, so the call menu is hidden.
        assertFalse(menu(mA, R.id.menu_call).isVisible());
        view(R.id.playpause).performClick();
        deliver(mS);
        rename("Lunch");
        // The new name is [title][date].m4a, with the record's date formatted in the US locale as
        // yyyy_MM_dd_HH_mm_ss.
        File renamed = new File(memo.getFile().getParent(),
                "[Lunch][" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(memo.getDate()) + "].m4a");
        assertTrue(renamed.exists());
        assertFalse(memo.getFile().exists());
        Records.media(renamed, 12);
        view(R.id.playpause).performClick(); // plays the renamed file
        deliver(mS);
        assertEquals(renamed, PlayerService.getCurrentFile());
        // Both playback and the fragment's FILE_NAME argument follow the renamed file.
        assertEquals(renamed.getAbsolutePath(), fragment().getArguments().getString("FILE_NAME"));
        try (IsoFile iso = new IsoFile(renamed.getPath())) {
            // The MP4 ©nam text tag ends with the new title.
            assertTrue(((AppleNameBox) Path.getPath(iso.getMovieBox(), "udta/meta/ilst/\u00a9nam")).getValue().endsWith("Lunch"));
        }
        assertEquals("Lunch", reread(renamed).getTitle()); // the record tag stays readable after the text tags
        assertTrue(shadowOf(mA).clickMenuItem(R.id.menu_share));
        Intent share = shadowOf(mA).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        // Share sends a single stream, the record's file.
        assertEquals(1, share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
        leave();
        open(0);
        rename("Old");
        assertFalse(bare.getFile().exists());
        // bare has no date in its tag, yet its new name still carries a bracketed date beginning
        // with 20.
        assertTrue(fragment().getArguments().getString("FILE_NAME").contains("/[Old][20"));
        leave();

        open(2);
        // The call cannot be renamed, but it can be called back on its number.
        assertFalse(menu(mA, R.id.menu_rename).isVisible());
        assertTrue(shadowOf(mA).clickMenuItem(R.id.menu_call));
        Intent dial = shadowOf(mA).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:+15550111", dial.getDataString());
        assertTrue(shadowOf(mA).clickMenuItem(R.id.menu_delete));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(call.getFile().exists());
        assertTrue(mA.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecordsListFragment);
        // After deletion the list returns with the two remaining records.
        assertEquals(2, list(mA).getAdapter().getCount());
    }
}
