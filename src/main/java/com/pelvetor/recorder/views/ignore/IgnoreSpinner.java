/*
 * Renders a phone number's ignore action as a spinner and saves each choice the user makes to the
 * app's ignore storage. The adapter lists every IgnoreStorage.Action in enum order, so a list
 * position and the action's ordinal are interchangeable, and set relies on this to show the stored
 * action. The closed spinner shows only an icon, while the drop-down shows the icon with a text
 * label. The number can come from the optional "phone" layout attribute or from a later call to
 * set.
 */
package com.pelvetor.recorder.views.ignore;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.model.IgnoreStorage;

public class IgnoreSpinner extends Spinner implements AdapterView.OnItemSelectedListener {

    public IgnoreSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The layout editor preview has no app storage to read, so setup is skipped there.
        if (isInEditMode())
            return;

        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.IgnoreSpinner);

        String number = a.getString(R.styleable.IgnoreSpinner_phone);
        if (null != number) {
            set(number);
        }

        a.recycle();
    }

    /**
     * Can be called again on a reused spinner; the adapter is made once and reused, and only the
     * number and the selection change.
     */
    public void set(String phone) {
        if (mAdapter == null)
            mAdapter = new IgnoreMode(getContext(), IgnoreStorage.Action.values());
        setAdapter(mAdapter);

        mPhone = phone;
        IgnoreStorage.Action action = App.get().getIgnore().get(mPhone);

        // Selection uses the ordinal because the adapter holds Action.values() in order; for
        // example, the third constant maps to position 2.
        setSelection(action.ordinal(), false);
        // The listener is attached only after the stored action has been selected.
        setOnItemSelectedListener(this);
    }

    String  mPhone;

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // Saves the chosen action under the number that set last stored.
        App.get().getIgnore().put(mPhone, mAdapter.getItem(position), true);
    }

    @Override public void onNothingSelected(AdapterView<?> adapterView) {}



    IgnoreMode mAdapter;

    class IgnoreMode extends ArrayAdapter<IgnoreStorage.Action> {
        /**
         * Pixel paddings are read once per adapter: drop_padding is for drop-down rows,
         * list_padding for the closed spinner's icon.
         */
        private final int   drop_padding = getResources().getDimensionPixelSize(R.dimen.ignore_spinner_padding);
        private final int   list_padding = getResources().getDimensionPixelSize(R.dimen.ignore_spinner_list_padding);

        public IgnoreMode(Context context, IgnoreStorage.Action[] objects) {
            super(context, android.R.layout.simple_spinner_item, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {

            TextView view;
            // A recycled view is reused only if it has the expected type; a new one gets padding
            // once, and only the icon and text are updated on each call.
            if (convertView instanceof TextView) {
                view = (TextView) convertView;
            } else {
                view = new TextView(getContext());
                view.setCompoundDrawablePadding(drop_padding);
                view.setPadding(drop_padding, drop_padding, drop_padding, drop_padding);
            }

            view.setCompoundDrawablesWithIntrinsicBounds(image(position), 0, 0, 0);
            view.setText(getLabel(getItem(position)));

            return view;
        }

        private int getLabel(IgnoreStorage.Action action) {
            // Actions not matched below keep the "include" label; image likewise falls back to the
            // phonebook icon.
            int res = R.string.ignore_action_include;  // just to make sure we have textId even if action is not one of known

            if (action.equals(IgnoreStorage.Action.Default)) {
                res = R.string.ignore_action_include;

            } else if (action.equals(IgnoreStorage.Action.DontTranscribe)) {
                res = R.string.ignore_action_no_transcribe;

            } else if (action.equals(IgnoreStorage.Action.DontRecord)) {
                res = R.string.ignore_action_ignore;
            }

            return res;
        }

        private int image(int position) {
            int icon = R.drawable.ic_phonebook_white_18dp;
            IgnoreStorage.Action a = getItem(position);

            if (a.equals(IgnoreStorage.Action.Default)) {
                icon = R.drawable.ic_phonebook_white_18dp;

            } else if (a.equals(IgnoreStorage.Action.DontTranscribe)) {
                icon = R.drawable.ic_no_transcribe_spinner;

            } else if (a.equals(IgnoreStorage.Action.DontRecord)) {
                icon = R.drawable.ic_ignore_spinner;
            }

            return icon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // The closed spinner shows only the action's icon, with no text.
            ImageView view;
            if (convertView instanceof ImageView) {
                view = (ImageView) convertView;
            } else {
                view = new ImageView(getContext());
                view.setPadding(list_padding, list_padding, list_padding, list_padding);
            }

            view.setImageResource(image(position));
            return view;
        }
    }
}
