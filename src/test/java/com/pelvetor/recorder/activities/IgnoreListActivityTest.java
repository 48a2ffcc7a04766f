/*
 * Exercises the ignore list end to end against the stubbed contacts provider. It adds a picked
 * contact and a typed number, then checks that IgnoreStorage holds both and that the list shows
 * them. It next changes the number's action to transcription-only and checks that imports follow
 * the per-number actions. Last, it deletes the number through selection and the delete menu, then
 * checks ignore.json after a pause.
 */
package com.pelvetor.recorder.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.fragments.Records;
import com.pelvetor.recorder.model.IgnoreStorage;
import com.pelvetor.recorder.model.IgnoreStorage.Action;
import com.pelvetor.recorder.model.Record;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class IgnoreListActivityTest {
    private final App mApp = App.get();

    @Test
    public void listedContactsAndNumbersAreKeptOutOfRecordingAndTranscription() throws Exception {
        // The contact's numbers are read only with READ_CONTACTS granted.
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers ContactsStub under the contacts authority, so contact URIs reach it.
        Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY);
        ActivityController<IgnoreListActivity> ctl = Robolectric.buildActivity(IgnoreListActivity.class).setup();
        IgnoreListActivity a = ctl.get();
        ListView list = (ListView) a.findViewById(R.id.calls);
        IgnoreStorage ignore = mApp.getIgnore();

        // a picked contact adds all its numbers, then a typed number
        shadowOf(a).clickMenuItem(R.id.add_contact);
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returns the stub's contact URI, id 7, as if the user had picked it in the contacts app.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ContactsStub.ID)));
        shadowOf(a).clickMenuItem(R.id.add_number);
        android.support.v7.app.AlertDialog dlg = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Records.find(dlg.getWindow().getDecorView(), EditText.class)).setText("555-0142");
        dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled so that work the dialog posts has run before the storage is checked.
        shadowOf(getMainLooper()).idle();
        // Every number of the picked contact is added with DontRecord.
        for (String n : ContactsStub.NUMBERS)
            assertEquals(Action.DontRecord, ignore.get(n, true));
        assertEquals(Action.DontRecord, ignore.get("5550142", false));

        // One row for the contact and one for the typed number.
        assertEquals(2, list.getChildCount());
        ViewGroup contact = (ViewGroup) list.getChildAt(0);
        // "AL" shows that the leading space in " Ada Lovelace" does not disturb the initials.
        assertEquals("AL", ((TextView) contact.findViewById(R.id.ignored_initial)).getText().toString());
        // The contact row lists both of its numbers.
        assertEquals(2, ((ViewGroup) contact.findViewById(R.id.spinner_phones)).getChildCount());

        // the number is recorded again but not transcribed; the contact's calls still are
        ((Spinner) list.getChildAt(1).findViewById(R.id.ignore_default_phone)).setSelection(Action.DontTranscribe.ordinal());
        // Runs the spinner's selection callback, which is posted rather than called at once.
        shadowOf(getMainLooper()).idle();
        assertEquals(Action.DontTranscribe, ignore.get("555-0142", false));
        Record fromNumber = call("555-0142"), fromContact = call(ContactsStub.NUMBERS[1]);
        mApp.getTranscribe().onRecordImported(fromNumber);
        mApp.getTranscribe().onRecordImported(fromContact);
        // A DontTranscribe number keeps its call out of the queue, while the contact's DontRecord
        // number still lets its call be queued.
        assertFalse(mApp.getTranscribe().isEnqueued(fromNumber));
        assertTrue(mApp.getTranscribe().isEnqueued(fromContact));

        // select the number and delete it
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(1), 1, 1);
        shadowOf(getMainLooper()).idle(); // the rows rebind before the next tap, as on a device
        // Deletion asks for confirmation, and the positive button carries it out.
        shadowOf(a).clickMenuItem(R.id.action_delete);
        SettingsActivityTest.click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, list.getAdapter().getCount());
        // ignore.json is read only after the activity is paused.
        ctl.pause();
        String json = FileUtils.readFileToString(new File(mApp.getFilesDir(), "ignore.json"), "UTF-8");
        // The contact's work number is stored normalised, as "+15550199".
        assertTrue(json, json.contains("\"+15550199\":\"DontRecord\""));
        assertFalse(json, json.contains("5550142"));
    }

    /**
     * An incoming 20-second call record from the given number. The file holds only a few bytes of
     * text, which is enough because only the transcription queue decision is checked.
     */
    private static Record call(String phone) throws Exception {
        File file = File.createTempFile("call", ".m4a");
        FileUtils.writeStringToFile(file, "audio", "UTF-8");
        Record rec = new Record(file);
        rec.setSource(Record.Source.CallIncoming);
        rec.setLength(20000);
        Record.Person p = new Record.Person();
        p.Phone = phone;
        rec.setInterlocutor(p);
        return rec;
    }
}
