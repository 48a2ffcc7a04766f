/*
 * Renders one Record as a list row: title, note, length and file size, source icon, contact image
 * or initials, a date label, and a bar shown while a transcription status exists. A ViewSwitcher
 * (contactswitch) serves as both contact button and selection marker. In the attached adapter's
 * selection mode a tap toggles the record's selection through the adapter; otherwise it opens the
 * matching contact. A long press on a record with a phone number opens a dialog holding an
 * IgnoreListEntryView for that number, with a button to IgnoreListActivity. attach has to come
 * before setRecord for selection state to be applied, which is the order RecordsAdapter.getView
 * uses.
 */
package com.pelvetor.recorder.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.IgnoreListActivity;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.transcribe.model.JobStatusModel;
import com.pelvetor.recorder.utility.ContactIcons;
import com.pelvetor.recorder.utility.Contacts;
import com.pelvetor.recorder.utility.UI;
import com.pelvetor.recorder.views.ignore.IgnoreListEntryView;

import java.util.Date;
import java.util.List;

public class RecordView extends LinearLayout {
    /**
     * Static, so it is loaded once from the first row's resources and shared by every row.
     */
    private static Drawable sNoteImage;
    /**
     * Does nothing without an adapter. toggleSelect returns the new state, which is then shown
     * with animation.
     */
    private final View.OnClickListener mToggleSelection = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdapter != null) {
                boolean sel = mAdapter.toggleSelect(mRecord);
                syncSelection(sel, true);
            }
        }
    };
    private final DialogInterface.OnClickListener mShowIgnoreList = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(getContext(), IgnoreListActivity.class);
            getContext().startActivity(intent);
        }
    };
    /**
     * Returns false, leaving the long press unconsumed, when the record has no phone or the view
     * has no context.
     */
    private final View.OnLongClickListener mContextMenu = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            boolean result = false;
            String phone = mRecord.getPhone();
            if (phone != null) {
                final Context ctx = getContext();
                if (ctx != null) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
                    LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View view = inflater.inflate(R.layout.dialog_ignore, null);
                    IgnoreListEntryView ilev = (IgnoreListEntryView) view.findViewById(R.id.settings);
                    ilev.set(makeEntry(phone));

                    alertDialog.setView(view);
                    alertDialog.setCancelable(true);
                    // OK only closes the dialog; the neutral button opens the full ignore list.
                    alertDialog.setPositiveButton(android.R.string.ok, null);
                    alertDialog.setNeutralButton(R.string.settings, mShowIgnoreList);
                    alertDialog.show();
                    result = true;
                }
            }
            return result;
        }
    };
    private RecordsAdapter mAdapter;
    private Record mRecord;

    public RecordView(Context context) {
        super(context);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Incoming and outgoing calls get their own icons. Every other source, including null, falls
     * back to misscall_big, which Note also maps to.
     */
    public static int getSourceIcon(Record.Source src) {
        int i = R.drawable.misscall_big;
        if (Record.Source.CallIncoming.equals(src))
            i = R.drawable.in_big;
        else if (Record.Source.CallOutgoing.equals(src))
            i = R.drawable.out_big;
        else if (Record.Source.Note.equals(src))
            i = R.drawable.misscall_big;
        return i;
    }

    /**
     * Prefers an entry built from the phone's contact together with all of that contact's numbers.
     * It falls back to the bare number when there is no context or contact, or when the number
     * list is null.
     */
    private IgnoreListActivity.IgnoreListEntry makeEntry(String phone) {
        Context ctx = getContext();
        if (ctx != null) {
            Contacts.Contact contact = Contacts.getDetails(ctx, phone, Contacts.ImageType.thumb);
            if (contact != null) {
                List<Contacts.Phone> phones = Contacts.getPhoneNumbers(ctx, contact.contactId);
                if (phones != null)
                    return new IgnoreListActivity.IgnoreListEntry(contact, phones);
            }
        }
        return new IgnoreListActivity.IgnoreListEntry(phone);
    }

    private static String formatMeta(Record rec) {
        long time = rec.getLength();
        // File.length() gives 0 for a missing file, so the size then shows as zero.
        long size = rec.getFile().length();
        return UI.formatTime(time) + " (" + UI.formatSize(size) + ")";
    }

    public void setRecord(final Record rec) {
        // The selection flip animates only when the same Record object is bound again. A recycled
        // row given a different record switches instantly.
        boolean animate = mRecord == rec;
        mRecord = rec;
        UI.setText(this, R.id.title, rec.getTitle());
        setDetails(rec.getNote(), formatMeta(rec));

        final Record.Source src = rec.getSource();
        ImageView type = (ImageView) findViewById(R.id.type);
        if (type != null)
            type.setImageResource(getSourceIcon(src));

        final ImageView image = (ImageView) findViewById(R.id.image);
        View.OnClickListener openContact = null;
        Drawable drawable = null;
        final Record.Person p = rec.getInterlocutor();
        final ContactIcons contactIcons = App.get().getContactIcons();
        // A click handler and contact image exist only when the interlocutor has a phone;
        // otherwise openContact stays null.
        if (p != null && p.Phone != null) {
            openContact = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openContact(p.Phone);
                }
            };

            drawable = contactIcons.getContactDrawable(p);

        }
        // Notes always show the note image, whatever contact is attached.
        if (Record.Source.Note.equals(src)) {
            drawable = getNoteDrawable();
        }

        if (drawable == null) {
            drawable = contactIcons.getDefaultImage();
        }

        image.setImageDrawable(drawable);

        // Show the contact's initials on top of the default image
        TextView lblInitial = (TextView) findViewById(R.id.contacticon);
        // Compares by reference: initials are shown only while the fallback image is in use and
        // the name is not empty.
        if (drawable == contactIcons.getDefaultImage() && p != null && p.Name != null && p.Name.length() != 0) {
            lblInitial.setVisibility(VISIBLE);
            lblInitial.setText(Contacts.getInitials(p.Name));
        } else
            lblInitial.setVisibility(INVISIBLE);

        Date recDate = rec.getDate();
        if (recDate == null) {
            UI.setText(this, R.id.date, null);
        } else {
            // Today's records show only the time; other days add the date with an abbreviated
            // month.
            int flags = DateUtils.FORMAT_SHOW_TIME;
            if (!DateUtils.isToday(recDate.getTime())) {
                flags |= DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH;
            }
            String label = DateUtils.formatDateTime(getContext(),
                    recDate.getTime(),
                    flags);
            UI.setText(this, R.id.date, label);
        }

        ViewSwitcher sw = (ViewSwitcher) findViewById(R.id.contactswitch);
        // In selection mode a tap toggles selection. Otherwise the switcher gets openContact,
        // which may be null and then clears the click listener left from a recycled row.
        if (mAdapter != null && mAdapter.getSelectionMode()) {
            sw.setOnClickListener(mToggleSelection);
            syncSelection(mAdapter.getIsSelected(rec), animate);
        } else {
            sw.setOnClickListener(openContact);
            syncSelection(false, animate);
        }

        // Notes turn long clicks off instead of removing the listener, so a listener left from an
        // earlier record on a recycled row is not triggered by a long press.
        if (Record.Source.Note == mRecord.getSource()) {
            sw.setLongClickable(false);
        } else {
            sw.setOnLongClickListener(mContextMenu);
        }

        // Only whether a status exists matters; the bar's progress value is never set.
        ProgressBar transcribe_status = (ProgressBar) findViewById(R.id.transcribe_status);
        JobStatusModel status = App.get().getTranscribe().getStatus(rec);
        if (status == null) {
            transcribe_status.setVisibility(GONE);
        } else {
            transcribe_status.setVisibility(VISIBLE);
        }
    }

    private void syncSelection(boolean b, boolean animate) {
        // Child 1 is the selected state and child 0 the unselected one.
        int i = b ? 1 : 0;
        ViewSwitcher sw = (ViewSwitcher) findViewById(R.id.contactswitch);
        UI.toggle(sw, i, animate);
    }

    private void openContact(String phone) {
        // Does nothing when the number matches no contact.
        Contacts.Contact contact = Contacts.getDetails(getContext(), phone, Contacts.ImageType.thumb);
        if (contact != null) {
            Contacts.openContact(getContext(), contact.contactId);
        }
    }

    public void showDetails(boolean visible) {
        findViewById(R.id.details_wrapper).setVisibility(visible ? VISIBLE : GONE);
    }

    public void attach(RecordsAdapter recordsAdapter) {
        mAdapter = recordsAdapter;
    }

    /**
     * Always shows the details area, undoing any earlier showDetails(false).
     */
    public void setDetails(String details, String meta) {
        UI.setText(this, R.id.details, details);
        UI.setText(this, R.id.meta, meta);
        showDetails(true);
    }

    private Drawable getNoteDrawable() {
        if (sNoteImage == null) {
            sNoteImage = getResources().getDrawable(R.drawable.note);
        }
        return sNoteImage;
    }
}
