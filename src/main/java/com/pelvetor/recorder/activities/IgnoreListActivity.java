/*
 * Lists the phone numbers excluded from recording, with numbers that belong to a known contact
 * grouped into one entry per contact and the rest shown as bare numbers. buildList turns
 * IgnoreStorage's phone set into the sorted mEntries list, which the adapter reads directly
 * through getAllEntries. Long-clicks toggle a selection mode that swaps the options menu. Deleting
 * the selection, adding a typed number or adding a picked contact each update both IgnoreStorage
 * and mEntries, and onPause commits the storage.
 */
package com.pelvetor.recorder.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.telephony.PhoneNumberUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.IgnoreStorage;
import com.pelvetor.recorder.utility.Contacts;
import com.pelvetor.recorder.utility.Permissions;
import com.pelvetor.recorder.utility.UI;
import com.pelvetor.recorder.views.ignore.IgnoredAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class IgnoreListActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private IgnoredAdapter mAdapter;
    /**
     * The adapter reads this list directly by reference, so entries added or removed here show up
     * once the adapter refreshes. Adds and builds keep it sorted by title.
     */
    private LinkedList<IgnoreListEntry> mEntries = new LinkedList<IgnoreListEntry>();
    private ListView mList;

    /**
     * An entry is either a contact with its whole phone list, or a single bare number with contact
     * null. Every getter branches on contact being null.
     */
    public static class IgnoreListEntry implements Comparable<IgnoreListEntry> {
        private List<Contacts.Phone> numbers = new ArrayList<Contacts.Phone>();
        private Contacts.Contact contact;

        /**
         * Stores the caller's list as is, replacing the empty default list.
         */
        public IgnoreListEntry(Contacts.Contact _contact, List<Contacts.Phone> _all_numbers) {
            contact = _contact;
            numbers = _all_numbers;
        }

        /**
         * A bare-number entry always holds exactly one number, so numbers.get(0) in getTitle and
         * getDetails is always present for it.
         */
        public IgnoreListEntry(String phone) {
            numbers.add(new Contacts.Phone(phone));
        }

        public Bitmap getImage() {
            return contact != null ? contact.image : null;
        }

        public List<Contacts.Phone> getPhones() {
            return numbers;
        }

        public String getTitle() {
            return contact != null ? contact.name : numbers.get(0).number;
        }

        public String getInitials() {
            return (contact==null) || contact.name == null ? "" : Contacts.getInitials(contact.name);
        }

        /**
         * @return number in case of a contact with a single number. Null otherwise.
         */
        public String getDetails() {
            // several numbers or no contact
            if (numbers.size() > 1 || contact == null) {
                return null;
            }
            // only one number
            return numbers.get(0).number;
        }

        /**
         * Returns a boxed null for bare numbers, so callers must check for null before comparing
         * or unboxing.
         */
        public Long getContactID() {
            return contact != null ? contact.contactId : null;
        }

        @Override
        public int compareTo(IgnoreListEntry another) {
            // Contact names and bare numbers sort together in plain String order. For example,
            // "+15550100" sorts before "Alice" because '+' comes before any letter.
            return getTitle().compareTo(another.getTitle());
        }

        public boolean contains(String phone) {
            for (Contacts.Phone p: numbers) {
                // Uses PhoneNumberUtils.compare rather than equals, so differently formatted forms
                // of the same number, such as "555-1234" and "5551234", count as already listed.
                if (PhoneNumberUtils.compare(p.number, phone)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignore_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setTitle(R.string.title_do_not_record_list);

        // The list is built before the adapter is created because the adapter reads mEntries as
        // soon as it is set on the ListView.
        buildList();

        mAdapter = new IgnoredAdapter(getLayoutInflater()) {
            @Override
            public List<IgnoreListEntry> getAllEntries() {
                return mEntries;
            }
        };

        mList = (ListView) findViewById(R.id.calls);
        mList.setAdapter(mAdapter);

        mList.setOnItemLongClickListener(this);
        mList.setOnItemClickListener(this);

        Permissions.requestPermission(this, Manifest.permission.READ_CONTACTS, 0);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Commits the puts made by delete and add while the screen was open.
        getIgnore().commit();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In selection mode a tap toggles the item just like a long-click. Outside selection mode
        // taps do nothing.
        if (mAdapter != null && mAdapter.getSelectionMode()) {
            onItemLongClick(parent, view, position, id);
        }
    }

    private void buildList() {
        mEntries.clear();

        IgnoreStorage storage = getIgnore();
        Set<String> ignored = storage.getPhones();

        HashSet<Long> contacts = new HashSet<Long>();

        // Special entries are skipped. Numbers that resolve to a contact go into a set, so a
        // contact with two ignored numbers yields a single entry.
        for (String phone : ignored) {
            if (!IgnoreStorage.isSpecial(phone)) {
                Long id = Contacts.getContactIdByPhone(this,  phone);
                if (id==null) {
                    mEntries.add(new IgnoreListEntry(phone));
                }
                else {
                    contacts.add(id);
                }
            }
        }

        // add all distinct contacts
        for (Long id: contacts) {
            Contacts.Contact details = Contacts.getDetails(this, id.longValue(), Contacts.ImageType.thumb);
            List<Contacts.Phone> all_numbers = Contacts.getPhoneNumbers(this, id);
            // A contact whose phone list comes back null is left out of the list, although its
            // numbers stay in storage.
            if (all_numbers!=null) {
                mEntries.add(new IgnoreListEntry(details, all_numbers));
            }
        }

        // sort
        Collections.sort(mEntries);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mAdapter!=null) {
            IgnoreListEntry item = (IgnoreListEntry) mAdapter.getItem(position);

            // The first long-click enters selection mode and rebuilds the menu. Later long-clicks
            // only refresh the rows.
            if (!mAdapter.getSelectionMode()) {
                mAdapter.setSelectionMode(true);
                invalidateOptionsMenu();
            } else {
                mAdapter.notifyDataSetChanged();
            }

            mAdapter.toggleSelect(item);

            // Deselecting the last selected item leaves selection mode and restores the normal
            // menu.
            if (mAdapter.isSelectionEmpty() && mAdapter.getSelectionMode()) {
                mAdapter.setSelectionMode(false);
                invalidateOptionsMenu();
            }
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // invalidateOptionsMenu calls this again after each mode switch, which swaps between the
        // selection menu and the normal menu.
        if (mAdapter!=null && mAdapter.getSelectionMode()) {
            getMenuInflater().inflate(R.menu.ignore_list_sel, menu);
        } else {
            getMenuInflater().inflate(R.menu.ignore_list, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (android.R.id.home == id) {
            onBackPressed();
        } else if (R.id.add_contact == id) {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            // Request code 1 is the one onActivityResult checks for when it receives the picked
            // contact.
            startActivityForResult(intent, 1);
        } else if (R.id.add_number == id) {
            showNumberEntryDlg();
        } else if (R.id.action_delete == id) {
            UI.askUser(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    deleteSelected();
                }
            }, R.string.message_confirm_ignored, android.R.drawable.ic_dialog_alert);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void deleteSelected() {
        if (mAdapter != null) {
            IgnoreStorage storage = getIgnore();

            // remove items, and phone numbers from ignore storage
            HashSet<IgnoreListEntry> items = mAdapter.getSelected();
            for (IgnoreListEntry e: items) {
                for (Contacts.Phone p : e.getPhones()) {
                    // Every number of each selected entry is put with a null action and the flag
                    // set to true, so deleting a contact entry covers all of its numbers.
                    storage.put(p.number, null, true);
                }
            }
            // IgnoreListEntry does not override equals, so removal matches the same objects the
            // adapter returned.
            mEntries.removeAll(items);

            // switch to regular operation mode
            mAdapter.setSelectionMode(false);
            invalidateOptionsMenu();
        }
    }

    private void showNumberEntryDlg() {
        final EditText textEd = new EditText(this);
        // The text keeps its formatting characters when it is passed to addByPhone; the duplicate
        // check with PhoneNumberUtils.compare tolerates them.
        textEd.addTextChangedListener(new PhoneNumberFormattingTextWatcher());
        new AlertDialog.Builder(this)
                .setTitle(R.string.message_enter_phone)
                .setView(textEd)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String text = textEd.getText().toString();
                        addByPhone(text);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Do nothing.
                    }
                }).show();
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        if (1 == reqCode) {
            if (resultCode == RESULT_OK) {
                Uri contact = data.getData();
                Cursor c = getContentResolver().query( contact, null, null, null, null );
                if (c != null) {
                    // Only the first row of the picked contact is read, and its _ID goes to
                    // addFromContact.
                    if (c.moveToNext()) {
                        long id = c.getLong(c.getColumnIndex(ContactsContract.Contacts._ID));
                        addFromContact(id);
                    }
                    c.close();
                }
            }
        }
    }

    private IgnoreStorage getIgnore() {
        App app = App.get();
        return app.getIgnore();
    }

    private void addByPhone(String phone) {
        for (int i = 0; mEntries.size() != i; ++i) {
            IgnoreListEntry e = mEntries.get(i);
            // On a duplicate, the code shows a toast, scrolls to the existing entry and leaves
            // storage unchanged.
            if (e.contains(phone)) {
                Toast.makeText(this, R.string.message_duplicate, Toast.LENGTH_LONG).show();
                mList.smoothScrollToPosition(i);
                return;
            }
        }

        IgnoreStorage storage = getIgnore();
        storage.put(phone, IgnoreStorage.Action.DontRecord, false);
        addAndScroll(new IgnoreListEntry(phone));
    }

    private void addAndScroll(IgnoreListEntry e) {
        mEntries.add(e);
        // Sorting happens before indexOf so that the scroll targets the entry's position after
        // sorting; indexOf matches by identity.
        Collections.sort(mEntries);
        mAdapter.notifyDataSetChanged();
        mList.smoothScrollToPosition(mEntries.indexOf(e));
    }

    // adds a specific contact with ALL phones
    // if contact already in list, does nothing
    private void addFromContact(long id) {
        List<Contacts.Phone> all_numbers = Contacts.getPhoneNumbers(this, id);
        // A contact with no numbers gets a toast and is neither stored nor listed.
        if (all_numbers==null||all_numbers.isEmpty()) {
            Toast.makeText(this, R.string.message_no_phone, Toast.LENGTH_LONG).show();
            return;
        }

        for (int i =0; mEntries.size()!=i; ++i) {
            IgnoreListEntry e = mEntries.get(i);
            // The null check comes first because unboxing a bare-number entry's null ID would
            // throw.
            if (e.getContactID()!=null && id == e.getContactID()) {
                Toast.makeText(this, R.string.message_duplicate, Toast.LENGTH_LONG).show();
                mList.smoothScrollToPosition(i);
                return;
            }
        }

        Contacts.Contact details = Contacts.getDetails(this, id, Contacts.ImageType.none);
        // If the contact's details can't be loaded, nothing is stored and no message appears.
        if (details != null) {
            IgnoreStorage storage = getIgnore();
            for (Contacts.Phone p: all_numbers) {
                storage.put(p.number, IgnoreStorage.Action.DontRecord, false);
            }

            addAndScroll(new IgnoreListEntry(details, all_numbers));
        }
    }


}
