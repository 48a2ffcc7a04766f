/*
 * Adapts a list of Records for a list view, with selection from SelectableAdapter. It shows the
 * current folder's data, or the app's full list when no folder is set, narrowed by an optional
 * text filter. Without a filter the source list is shown directly. With one, the visible list
 * empties at once and a FilterTask searches a copy on one background thread, then publishes sorted
 * hits. SearchFilterStateChanged is posted on EventBus when a search starts, finishes or is
 * cancelled. getView binds recycled RecordView rows to this adapter.
 */
package com.pelvetor.recorder.views;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.events.SearchFilterStateChanged;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.RecordsStorage;
import com.pelvetor.recorder.model.search.TextSearch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;

public class RecordsAdapter extends SelectableAdapter<Record> {
    private final LayoutInflater mInflater;
    /**
     * One worker thread, so filter tasks run one at a time in submission order.
     */
    private final ExecutorService mTaskEx = Executors.newSingleThreadExecutor();

    private IFolder mSource;
    private List<Record> mFiltered;
    private volatile FilterTask mFilterTask;
    private String mTextFilter;

    public RecordsAdapter(LayoutInflater layoutInflater) {
        App app = App.get();
        // Starts on the app's full list with no folder or filter applied.
        mFiltered = app.getRecords().getItems();
        mInflater = layoutInflater;
    }

    public String getTextFilter() {
        return mTextFilter;
    }

    public void setTextFilter(String text) {
        // Lowercased with the default locale. Null or empty text turns filtering off, and the list
        // is rebuilt at once.
        mTextFilter = text == null ? null : text.toLowerCase(Locale.getDefault());
        rebuildList();
    }

    public void selectAll() {
        // Selects only the records currently visible after filtering.
        super.select(mFiltered);
        notifyDataSetChanged();
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
        notifyDataSetChanged();
    }

    public void setSource(IFolder src) {
        mSource = src;
        rebuildList();
    }

    /**
     * Runs from onPostExecute on the main thread. Clearing the task here makes isSearching false
     * before listeners hear the event.
     */
    private void onSearchComplete(List<Record> result) {
        mFiltered = result;
        mFilterTask = null;
        notifyDataSetChanged();
        EventBus.getDefault().post(new SearchFilterStateChanged());
    }

    public synchronized boolean isSearching() {
        return mFilterTask != null;
    }

    private void rebuildList() {
        List<Record> records = mSource != null ? mSource.getData() : App.get().getRecords().getItems();
        // A folder returning null data shows an empty list.
        if (records == null) {
            mFiltered = new ArrayList<>();
        } else if (!Strings.isNullOrEmpty(mTextFilter)) {
            // Shows nothing until the search finishes. Typing "ab" then "abc" starts a new task,
            // and runFilter cancels the first one.
            mFiltered = new ArrayList<>();
            runFilter(records, mTextFilter);
            notifyDataSetChanged();
            EventBus.getDefault().post(new SearchFilterStateChanged());
            return;
        } else {
            // Uses the source list itself, not a copy. A search still running is dropped.
            cancelFilter();
            mFiltered = records;
        }
        notifyDataSetChanged();
    }

    private synchronized void cancelFilter() {
        if (mFilterTask != null) {
            mFilterTask.cancel(true);
            mFilterTask = null;
            EventBus.getDefault().post(new SearchFilterStateChanged());
        }
    }

    private synchronized void runFilter(List<Record> records, String textFilter) {
        // A replaced task is cancelled, and its onPostExecute then skips publishing, so stale
        // results never overwrite newer ones.
        FilterTask current = mFilterTask;
        if (current != null)
            current.cancel(true);
        mFilterTask = new FilterTask(records);
        // The filter text goes through TextSearch.getSplit, and the result becomes the task's
        // words argument.
        mFilterTask.executeOnExecutor(mTaskEx, TextSearch.getSplit(textFilter));
    }

    @Override
    public int getCount() {
        return mFiltered.size();
    }

    @Override
    public Object getItem(int position) {
        return mFiltered.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever filtering reorders or narrows the list.
        return position;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        RecordView view;
        // Only RecordView rows are reused; any other convertView is replaced by a freshly inflated
        // row.
        if (convertView instanceof RecordView) {
            view = (RecordView) convertView;
        } else {
            view = (RecordView) mInflater.inflate(R.layout.layout_entry, parent, false);
        }
        view.attach(this);
        view.setRecord(mFiltered.get(position));
        return view;
    }

    public interface IFolder {
        String getName();

        List<Record> getData();
    }

    private class FilterTask extends AsyncTask<String, Integer, Boolean> {
        private final List<Record> mRecords;
        private List<Record> result = new ArrayList<>();

        public FilterTask(List<Record> records) {
            // Copies the list so the source can change while the background search runs.
            mRecords = new ArrayList<>(records);
        }

        @Override
        protected Boolean doInBackground(String... words) {
            // With no words the result stays empty, so the list shows nothing.
            if (words.length == 0)
                return true;
            TextSearch transcribeIndex = App.get().getTranscribeIndex();
            result = transcribeIndex.find(mRecords, words);
            RecordsStorage.sort(result);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // A cancelled task leaves the adapter's list and task reference untouched.
            if (!isCancelled())
                onSearchComplete(result);
        }
    }
}
