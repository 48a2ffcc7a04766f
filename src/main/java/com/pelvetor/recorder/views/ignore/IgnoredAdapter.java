package com.pelvetor.recorder.views.ignore;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.IgnoreListActivity;
import com.pelvetor.recorder.views.SelectableAdapter;

import java.util.List;

/**
 * List adapter over the ignore-list entries; the owner supplies the live list through
 * getAllEntries(). Selection comes from SelectableAdapter and is by identity.
 */
public abstract class IgnoredAdapter extends SelectableAdapter<IgnoreListActivity.IgnoreListEntry> {
    private final LayoutInflater mInflater;

    public IgnoredAdapter(LayoutInflater inflater) {
        mInflater = inflater;
    }

    public abstract List<IgnoreListActivity.IgnoreListEntry> getAllEntries();

    @Override
    public int getCount() {
        return getAllEntries().size();
    }

    @Override
    public Object getItem(int position) {
        return getAllEntries().get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        IgnoreListEntryView view;
        if (convertView instanceof IgnoreListEntryView) {
            view = (IgnoreListEntryView) convertView;
        } else {
            view = (IgnoreListEntryView) mInflater.inflate(R.layout.ignore_list_entry, parent, false);
        }
        // Must come before set(), which reads the selection mode from the adapter.
        view.attach(this);
        view.set(getAllEntries().get(position));
        return view;
    }
}
