/*
 * Binds one ignore-list entry into a row: name, details, a round photo or the initials over a
 * placeholder, and controls for choosing how each of the entry's phone numbers is ignored. An
 * entry with exactly one number uses the header IgnoreSpinner; any other count gets one inflated
 * row with its own spinner per number. When the attached adapter is in selection mode, a tap on
 * the switcher toggles the entry's selection through the adapter, and the switcher shows the
 * result. Call attach before set, because set reads the adapter to decide selection behaviour.
 */
package com.pelvetor.recorder.views.ignore;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.IgnoreListActivity;
import com.pelvetor.recorder.utility.Contacts;
import com.pelvetor.recorder.utility.UI;

import java.util.List;

public class IgnoreListEntryView extends LinearLayout {
    public IgnoreListEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The entry currently shown and the adapter that owns selection state; mAdapter may be null,
     * and then selection is off.
     */
    private IgnoreListActivity.IgnoreListEntry  mEntry;
    private IgnoredAdapter                      mAdapter;

    public void attach(IgnoredAdapter adapter) {
        mAdapter = adapter;
    }

    public void set(IgnoreListActivity.IgnoreListEntry entry) {
        // Animate only when the same entry is bound again, such as a refresh after a selection
        // change, so a row recycled for a different entry jumps straight to its state.
        boolean animate = mEntry == entry;
        mEntry = entry;

        UI.setText(this, R.id.ignored_name, mEntry.getTitle());
        UI.setText(this, R.id.lbl_details,  mEntry.getDetails());

        ImageView    image      = (ImageView)    findViewById(R.id.ignored_icon);
        TextView     lblInitial = (TextView)     findViewById(R.id.ignored_initial);
        Bitmap       bmp        = mEntry.getImage();

        // Without a photo, the initials are shown over the generic contact image; with one, the
        // label is hidden and the bitmap is clipped to a circle.
        if (null == bmp) {
            image.setImageResource(R.drawable.contact);
            lblInitial.setText(mEntry.getInitials());
            lblInitial.setVisibility(VISIBLE);
        } else {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(getResources(), bmp);
            drawable.setCircular(true);

            image.setImageDrawable(drawable);
            lblInitial.setVisibility(INVISIBLE);
        }

        List<Contacts.Phone> phones = mEntry.getPhones();
        IgnoreSpinner spinner = (IgnoreSpinner) findViewById(R.id.ignore_default_phone);
        LinearLayout phones_root = (LinearLayout) findViewById(R.id.spinner_phones);

        // Rows from an earlier binding are cleared first; otherwise reuse would append duplicates.
        phones_root.removeAllViews();

        // An entry with zero numbers takes the else branch: the header spinner is hidden and the
        // list is left empty but visible.
        if (1 == phones.size()) {
            spinner.set(phones.get(0).number);
            spinner.setVisibility(VISIBLE);
            phones_root.setVisibility(GONE);
        } else {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            for (Contacts.Phone phone : phones) {
                ViewGroup row = (ViewGroup) inflater.inflate(R.layout.ignore_list_entry_phone, null);

                String number = phone.number;
                int res = phone.type_label_id;
                // A type_label_id of 0 means no label resource, so the number is shown on its own.
                if (0 != res)
                    number = number + " (" + getContext().getString(res) + ")";

                UI.setText(row, R.id.phone_number, number);
                IgnoreSpinner phoneSpinner = (IgnoreSpinner) row.findViewById(R.id.ignore_phone);
                // The spinner is keyed on the bare number, not the labelled text shown beside it.
                phoneSpinner.set(phone.number);
                phones_root.addView(row);
            }

            spinner.setVisibility(GONE);
            phones_root.setVisibility(VISIBLE);
        }

        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.ignored_switcher);
        // Outside selection mode the click listener is removed and the switcher is forced to the
        // unselected state.
        if (null != mAdapter  &&  mAdapter.getSelectionMode()) {
            switcher.setOnClickListener(mToggleSelection);
            syncSelection(mAdapter.getIsSelected(mEntry), animate);
        } else {
            switcher.setOnClickListener(null);
            syncSelection(false, animate);
        }
    }

    private void syncSelection(boolean selected, boolean animate) {
        // The ViewSwitcher state is 1 for selected and 0 for unselected.
        int state = selected ? 1 : 0;

        ViewSwitcher switcher = (ViewSwitcher) findViewById(R.id.ignored_switcher);
        UI.toggle(switcher, state, animate);
    }

    /**
     * toggleSelect returns the new selection state, and the switcher then animates to it.
     */
    private OnClickListener mToggleSelection = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (null != mAdapter) {
                boolean sel = mAdapter.toggleSelect(mEntry);
                syncSelection(sel, true);
            }
        }
    };
}
