/*
 * Provides search suggestions for contacts who appear as the interlocutor in stored records.
 * runQuery builds a MatrixCursor of those contacts whose name contains the typed text, bindView
 * draws each row with a name and either a circular photo or initials, and getFilter turns a chosen
 * contact id into a folder of that contact's records. mRecordsCache maps contact ids to records;
 * it is built lazily under the adapter's own lock and dropped by invalidateRecordsCache.
 * mContactsCache memoizes contact details under a separate lock on the map.
 */
package com.pelvetor.recorder.views;

import android.app.SearchManager;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;

import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.RecordsStorage;
import com.pelvetor.recorder.utility.Contacts;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.UI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * A Cursor adapter offering contacts with recordings as search suggestions
 */
public class SuggestionsAdapter extends CursorAdapter implements FilterQueryProvider {
    //--------------------------------------------------------------------------------------------------------------------
    private static final String[] columns = { "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_INTENT_DATA };
    /**
     * May hold null values for ids without a usable contact name, so getInfo tests containsKey
     * rather than relying on get.
     */
    private final HashMap<Long, ContactCache> mContactsCache = new HashMap<>();
    private LayoutInflater mInflater;
    /**
     * Null means it has not been built yet; buildContacts fills it and invalidateRecordsCache
     * resets it.
     */
    private Multimap<Long, Record> mRecordsCache;
    //--------------------------------------------------------------------------------------------------------------------
    public SuggestionsAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The adapter is its own query provider, so filtering it runs runQuery.
        setFilterQueryProvider(this);
    }
    //--------------------------------------------------------------------------------------------------------------------
    public static SuggestionsAdapter make(Context context) {
        // Starts with an empty cursor that has the suggestion columns.
        return new SuggestionsAdapter(context, new MatrixCursor(columns), 0);
    }
    //--------------------------------------------------------------------------------------------------------------------
    public synchronized void invalidateRecordsCache() {
        mRecordsCache = null;
    }
    //--------------------------------------------------------------------------------------------------------------------
    private synchronized Collection<Record> getRecords(Long contactID) {
        if (mRecordsCache == null) {
            buildContacts();
        }

        // Guava's ArrayListMultimap returns an empty collection for an id without records.
        return mRecordsCache.get(contactID);
    }
    //--------------------------------------------------------------------------------------------------------------------
    private synchronized Collection<Long> buildContacts() {
        // When the cache already exists, its key set is returned without rescanning the records.
        if (mRecordsCache != null) {
            return mRecordsCache.keySet();
        }

        RecordsStorage records = App.get().getRecords();
        List<Record> recordList = records.getItems();

        // Each phone is resolved at most once: phoneIds keeps matched numbers and unknownPhones
        // keeps numbers with no contact. For three records sharing one number, only the first
        // triggers a contact lookup.
        Set<String> unknownPhones = new HashSet<>();
        HashMap<String, Long> phoneIds = new HashMap<>();
        Multimap<Long, Record> recordsCache = ArrayListMultimap.create();

        for (Record r : recordList) {
            Record.Person person = r.getInterlocutor();
            // Records with no interlocutor or an empty phone never appear in suggestions.
            if (person == null || Strings.isNullOrEmpty(person.Phone) || unknownPhones.contains(person.Phone)) {
                continue;
            }

            if (phoneIds.containsKey(person.Phone)) {
                Long contactID = phoneIds.get(person.Phone);
                recordsCache.put(contactID, r);
                continue;
            }

            Long contactID = Contacts.getContactIdByPhone(mContext, person.Phone);
            if (contactID == null) {
                unknownPhones.add(person.Phone);
                continue;
            }

            phoneIds.put(person.Phone, contactID);
            recordsCache.put(contactID, r);
        }

        // Assigned only after the loop, so the field never points to a partly built map.
        mRecordsCache = recordsCache;
        return mRecordsCache.keySet();
    }
    //--------------------------------------------------------------------------------------------------------------------
    private ContactCache getInfo(Long id) {
        synchronized (mContactsCache) {
            if (mContactsCache.containsKey(id)) {
                return mContactsCache.get(id);
            }

            Contacts.Contact contact = Contacts.getDetails(mContext, id, Contacts.ImageType.thumb);
            if (contact == null || Strings.isNullOrEmpty(contact.name)) {
                // The key was absent, so put returns null; the null is cached and returned, and
                // this id is not looked up again.
                return mContactsCache.put(id, null);
            }

            ContactCache cache = new ContactCache(contact, mContext.getResources());
            mContactsCache.put(id, cache);
            return cache;
        }
    }
    //--------------------------------------------------------------------------------------------------------------------
    public class ContactCache {
        public String name, nameLowerCase;
        public RoundedBitmapDrawable image;

        public ContactCache(Contacts.Contact src, Resources resources) {
            name = src.name;
            // Lowercased with the default locale, the same locale runQuery uses for the typed
            // text, so the comparison is case-insensitive.
            nameLowerCase = name.toLowerCase(Locale.getDefault());

            if (src.image != null) {
                image = RoundedBitmapDrawableFactory.create(resources, src.image);
                image.setCircular(true);
            }
        }
    }
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        //inflate a new suggestion row
        return mInflater.inflate(R.layout.view_suggest, null);
    }
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Column 2 holds the intent-data value, which runQuery fills with the contact id; the id
        // is also stored as the row's tag.
        long cid = cursor.getLong(2);
        view.setTag(cid);

        ContactCache info = getInfo(cid);
        // Without details, the method returns before setting the name or photo views.
        if (info == null) {
            Logger.e("Null Contacts.Contact in SuggestionsAdapter.bindView!");
            return;
        }

        UI.setText(view, R.id.suggest_name, info.name);
        ImageView photo = (ImageView)view.findViewById(R.id.suggest_photo);

        // A photo hides the initials text; without one, a generic image is shown with the
        // contact's initials over it.
        if (info.image != null) {
            photo.setImageDrawable(info.image);
            UI.setText(view, R.id.suggest_initials, null);
        } else {
            photo.setImageResource(R.drawable.user);
            UI.setText(view, R.id.suggest_initials, Contacts.getInitials(info.name));
        }
    }
    //--------------------------------------------------------------------------------------------------------------------
    @Override
    public Cursor runQuery(CharSequence constraint) {
        MatrixCursor cursor = new MatrixCursor(columns);
        // An empty or null query returns an empty cursor without building the records cache.
        if (constraint == null || constraint.length() == 0) {
            return cursor;
        }

        // Serves as the sequential _id of matching rows only, so ids run 0, 1, 2 with no gaps.
        int count = 0;

        Collection<Long> contacts = buildContacts();
        String constrLC = constraint.toString().toLowerCase(Locale.getDefault());

        for (Long cid : contacts) {
            ContactCache info = getInfo(cid);
            if (info == null) {
                continue;
            }

            // Substring match on lowercase names: typing "ANN" matches "Joanna".
            if (info.nameLowerCase.contains(constrLC)) {
                cursor.addRow(new Object[] { count++, info.name, cid });
            }
        }

        return cursor;
    }
    //--------------------------------------------------------------------------------------------------------------------
    public RecordsAdapter.IFolder getFilter(Long cid) {
        if (cid == null) {
            return null;
        }

        // Copied into a new list, so the folder keeps its records even if the records cache is
        // dropped later.
        List<Record> list = new ArrayList<>(getRecords(cid));
        ContactCache info = getInfo(cid);
        // The folder name is empty when the contact's details could not be loaded.
        final String name = info != null ? info.name : "";

        return new RecordsAdapter.IFolder() {
            @Override public List<Record> getData() {
                return list;
            }
            @Override public String getName() {
                return name;
            }
        };
    }
    //--------------------------------------------------------------------------------------------------------------------
}
