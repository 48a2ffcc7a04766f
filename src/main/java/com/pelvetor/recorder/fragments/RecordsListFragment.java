/*
 * Shows the stored recordings in a list through a RecordsAdapter and lets the user search them,
 * select several for delete, share or transcription, import files, and start a new voice
 * recording. The host activity must implement OnFragmentInteractionListener. It supplies the
 * current folder source, receives picked recordings and rebuilds the options menu. Attaching casts
 * the activity to that listener and registers with EventBus, and detaching undoes both, so the
 * event handlers run only while attached. The adapter's text filter is the shared search state: it
 * is saved with the instance state, restored into the SearchView when search expands, and shown as
 * the title. mKeepSearchText stops SearchView text changes from overwriting that filter.
 */
package com.pelvetor.recorder.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.text.SpannedString;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.SettingsActivity;
import com.pelvetor.recorder.events.ListFilterChanged;
import com.pelvetor.recorder.events.RecordsListUpdated;
import com.pelvetor.recorder.events.SearchFilterStateChanged;
import com.pelvetor.recorder.events.TranscribeStatusUpdated;
import com.pelvetor.recorder.importing.Flow;
import com.pelvetor.recorder.importing.LongTaskService;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.RecordUtility;
import com.pelvetor.recorder.model.RecordsStorage;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.recorder.CallRecordService;
import com.pelvetor.recorder.recorder.VoiceRecordService;
import com.pelvetor.recorder.transcribe.TranscribeState;
import com.pelvetor.recorder.utility.FileDialog;
import com.pelvetor.recorder.utility.Permissions;
import com.pelvetor.recorder.utility.UI;
import com.pelvetor.recorder.views.RecordsAdapter;
import com.pelvetor.recorder.views.SuggestionsAdapter;

import java.io.File;
import java.util.Collection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The fragment handles list clicks itself. Selection mode, kept in the adapter, changes what a
 * click, a long click, Back and the options menu do.
 */
public class RecordsListFragment extends FragmentBase implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private OnFragmentInteractionListener mListener;

    public RecordsListFragment() {
        // Without this flag onCreateOptionsMenu is never called, and neither the search item nor
        // the selection actions would appear.
        setHasOptionsMenu(true);
    }

    public static RecordsListFragment newInstance() {
        RecordsListFragment fragment = new RecordsListFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_records, container, false);

        // The adapter is created only once per fragment instance and is reused when the view is
        // rebuilt, so its selection and filter outlive a destroyed view.
        if (mAdapter == null) {
            mAdapter = new RecordsAdapter(getActivity().getLayoutInflater());
        }
        if (savedInstanceState != null) {
            // Reads the value stored under TEXTFILTER by onSaveInstanceState; it is null when no
            // filter was saved.
            String filter = savedInstanceState.getString(TEXTFILTER, null);
            mAdapter.setTextFilter(filter);
        }

        mListView = (AbsListView) view.findViewById(android.R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        View.OnClickListener startRec = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRecording(v);
            }
        };

        // The toolbar add button and the empty-state add button share one listener, and both start
        // a voice recording.
        view.findViewById(R.id.add).setOnClickListener(startRec);
        view.findViewById(R.id.records_empty_add).setOnClickListener(startRec);
        view.findViewById(R.id.records_empty_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), SettingsActivity.class));
            }
        });

        mSwipe = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mSwipe.setOnRefreshListener(mImportTrigger);

        Preferences pref = new Preferences(getActivity());
        // Pull-to-refresh import is only possible once an import directory is configured. onResume
        // repeats this check, so a directory chosen in settings takes effect on return.
        boolean canImport = !Strings.isNullOrEmpty(pref.getImportDirectory());
        mSwipe.setEnabled(canImport);

        return view;
    }

    /**
     * Bundle key for the text filter, used by onSaveInstanceState and onCreateView.
     */
    static final String TEXTFILTER = "filter";
    private AbsListView mListView;
    private RecordsAdapter mAdapter;
    private SuggestionsAdapter mSuggestions;
    private SwipeRefreshLayout mSwipe;

    private SwipeRefreshLayout.OnRefreshListener mImportTrigger = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            // The spinner is cleared at once, so a pull only starts the import and never leaves
            // the refresh indicator running.
            mSwipe.setRefreshing(false);
            Activity a = getActivity();
            // Importing requires the contacts permission. If it is missing, request code 2 asks
            // for it and this pull returns without starting the import.
            if (!Permissions.checkPermission(a, Manifest.permission.READ_CONTACTS)) {
                Permissions.requestPermission(a, Manifest.permission.READ_CONTACTS, 2);
                return;
            }
            LongTaskService.startImport(a, LongTaskService.eTaskType.ImportFolder);
        }
    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String filter = getFilterString();
        // Stores the filter only when there is one, so a restore falls back to the null default.
        if (filter != null) {
            outState.putString(TEXTFILTER, filter);
        }
    }

    private String getFilterString() {
        return mAdapter != null ? mAdapter.getTextFilter() : null;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateTitle();
        // updateList rescans storage, so returning to this screen always refreshes the list unless
        // a recording service is running.
        updateList();

        ActionBar bar = getActionBar();
        if (bar != null) {
            if (!bar.isShowing()) {
                bar.show();
            }
            bar.setDisplayHomeAsUpEnabled(false);
        }

        setHasOptionsMenu(true);
        showUp(false);

        Preferences pref = new Preferences(getActivity());
        boolean canImport = !Strings.isNullOrEmpty(pref.getImportDirectory());
        mSwipe.setEnabled(canImport);
    }

    private void updateTitle() {
        // The title is skipped while the fragment is being removed or is detached, because no
        // activity title should be changed then.
        if (isRemoving())
            return;

        if (getActivity() == null)
            return;

        getActivity().setTitle(getTitleString());
    }

    private String getTitleString() {
        // The title is empty when detached, the filter text while a text filter is active
        // (searching "john" titles the screen "john"), and otherwise the source folder's name, or
        // the app name when there is no source.
        String title;
        if (this.mListener == null) {
            title = "";
        } else if (hasTextFilter()) {
            title = mAdapter.getTextFilter();
        } else {
            RecordsAdapter.IFolder f = mListener.getSource();
            title = f == null ? getString(R.string.app_name) : f.getName();
        }
        return title;
    }

    private void startRecording(View source) {
        Activity a = getActivity();

        // Without recording permission it asks with request code 1 and does not record. Otherwise
        // it starts the service with UI.getCenterGlobal of the clicked view.
        if (!Permissions.canRecord(a))
            Permissions.askRecord(a, 1);
        else
            VoiceRecordService.start(a, UI.getCenterGlobal(source));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host activity without the listener interface fails immediately with a descriptive
        // ClassCastException instead of failing later.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
        // Paired with the unregister call in onDetach; registering twice without it would make
        // EventBus throw.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
        // Cleared after detaching; the click and menu handlers check mListener for null before
        // using it.
        mListener = null;
    }

    private SuggestionsAdapter getSuggestionsAdapter() {
        // Created lazily and cached, because the same instance serves as both the SearchView
        // suggestions adapter and the autocomplete adapter, and the list-update event invalidates
        // its cache.
        if (mSuggestions == null)
            mSuggestions = SuggestionsAdapter.make(getActivity());
        return mSuggestions;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
        if (mAdapter == null)
            return;

        Record r = (Record) mAdapter.getItem(i);

        // In selection mode a tap only toggles the row. Removing the last selected row leaves
        // selection mode, and any other toggle just redraws the checkboxes.
        if (mAdapter.getSelectionMode()) {
            mAdapter.toggleSelect(r);
            if (!mAdapter.isSelectionEmpty()) {
                mAdapter.notifyDataSetChanged();
            } else {
                exitSelectionMode();
            }
            return;
        }

        if (mListener != null) {
            if (r.getFile().exists()) {
                // Keeping the search text means the SearchView text changes that follow opening
                // the recording do not reset the active filter.
                if (hasTextFilter())
                    mKeepSearchText = true;
                mListener.onRecordingPicked(r, view);
            } else {
                // The file was removed outside the app, so the storage cache is invalidated and
                // rescanned before telling the user.
                App.get().getRecords().invalidate();
                updateList();
                Toast.makeText(getActivity(), R.string.records_media_not_found, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int i, long l) {
        if (mListener == null)
            return false;

        if (mAdapter != null) {
            Record r = (Record) mAdapter.getItem(i);

            // The first long click enters selection mode and rebuilds the menu to show the
            // selection actions. Later long clicks only refresh the checkboxes.
            if (!mAdapter.getSelectionMode()) {
                mKeepSearchText = true;
                mAdapter.setSelectionMode(true);
                mListener.invalidateOptionsMenu();
            } else { // force update checkboxes
                mAdapter.notifyDataSetChanged();
            }

            mAdapter.toggleSelect(r);

            // For example, a long click on the only selected row toggles it off, leaving the
            // selection empty, so selection mode ends.
            if (mAdapter.isSelectionEmpty() && mAdapter.getSelectionMode()) {
                exitSelectionMode();
            }
        }

        // Returning true consumes the long click, so onItemClick is not also delivered for the
        // same touch.
        return true;
    }

    @Override
    public boolean onBack() {
        // Back first leaves selection mode, then clears a text filter, and only then falls through
        // to the base behaviour; true means the press was handled here.
        if (inSelectionMode()) {
            exitSelectionMode();
            return true;
        }

        if (hasTextFilter()) {
            clearTextFilter();
            return true;
        }
        return super.onBack();
    }

    SearchView.OnQueryTextListener mSearchHandler = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Submitting freezes the filter against later text changes. Returning false leaves the
            // default SearchView submit handling in place.
            mKeepSearchText = true;
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Filters live as the user types, unless a record pick, long click or submit has
            // frozen the current filter.
            if (!mKeepSearchText)
                onSearchFilter(s);
            return true;
        }
    };

    MenuItem mSearchItem;
    boolean mKeepSearchText;

    private MenuItemCompat.OnActionExpandListener mSearchExpandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem menuItem) {
            // Each expansion unfreezes the text, so typing filters again.
            mKeepSearchText = false;

            if (mSearchItem == null)
                return true;

            final String filterString = getFilterString();

            final SearchView sv = (SearchView) MenuItemCompat.getActionView(mSearchItem);

            if (sv == null)
                return true;

            if (filterString == null)
                return true;

            // Only when a filter already exists does expansion attach suggestions and put the
            // filter back into the box.
            sv.setSuggestionsAdapter(getSuggestionsAdapter());

            // The query is posted so it is set after the SearchView has expanded. Submitting it
            // runs the change handler with the same filter and then onQueryTextSubmit, which
            // freezes the text again.
            sv.post(new Runnable() {
                public void run() {
                    sv.setQuery(filterString, true);
                }
            });

            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem menuItem) {
            // Collapsing always clears the text filter, even when the text was frozen.
            onSearchFilter(null);
            return true;
        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final RecordsListUpdated e) {
        // New or removed recordings make cached suggestions stale, so they are dropped before the
        // list reloads.
        getSuggestionsAdapter().invalidateRecordsCache();
        updateList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ListFilterChanged e) {
        if (mAdapter != null) {
            // A selection belongs to the previous source, so selection mode ends before the
            // adapter switches to the new source.
            if (mAdapter.getSelectionMode())
                exitSelectionMode();
            mAdapter.setSource(mListener.getSource());
        }
        updateTitle();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final TranscribeStatusUpdated e) {
        if (mAdapter == null)
            return;
        // Transcription progress is shown in the rows, so they are only redrawn.
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SearchFilterStateChanged e) {
        View v = getView();
        if (v == null)
            return;

        RecordsStorage storage = App.get().getRecords();

        // Shows the progress bar while storage scans or the adapter is still searching.
        boolean searching = storage.isScanning() || (mAdapter != null && mAdapter.isSearching());
        v.findViewById(R.id.progress).setVisibility(searching ? View.VISIBLE : View.GONE);
    }

    private void updateList() {
        // The list is not refreshed while a voice or call recording is running.
        if (VoiceRecordService.IsRunning(getActivity()) || CallRecordService.IsRunning(getActivity()))
            return;

        RecordsStorage records = App.get().getRecords();

        if (mAdapter != null) {
            records.rescan(true);
            mAdapter.setSource(mListener.getSource());
        }

        View v = getView();

        if (v == null)
            return;

        boolean searching = records.isScanning() || (mAdapter != null && mAdapter.isSearching());
        // The empty state depends on the whole storage, not on the filtered adapter, and appears
        // only when no scan or search is running. A filter matching nothing still shows the list
        // area.
        boolean empty = !searching && records.isEmpty();

        v.findViewById(R.id.records_empty_layout).setVisibility(empty ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.records_content).setVisibility(empty ? View.GONE : View.VISIBLE);
        v.findViewById(R.id.progress).setVisibility(searching ? View.VISIBLE : View.GONE);

        if (empty) {
            Preferences pref = new Preferences(getActivity());
            boolean recordCalls = pref.getRecordCalls();
            TextView text = (TextView) v.findViewById(R.id.records_empty_text);
            // The text depends on whether call recording is on. The resource goes to HTML and back
            // so that its styling spans survive in the TextView.
            text.setText(Html.fromHtml(String.format(Html.toHtml(new SpannedString(getResources().getText(recordCalls ? R.string.records_empty_text_call_record : R.string.records_empty_text))))));
        }
    }

    public boolean inSelectionMode() {
        return mAdapter != null && mAdapter.getSelectionMode();
    }

    public void exitSelectionMode() {
        if (mAdapter != null) {
            // Rebuilding the menu swaps the selection actions back to the search menu, because
            // onCreateOptionsMenu chooses by selection mode.
            mAdapter.setSelectionMode(false);
            if (mListener != null)
                mListener.invalidateOptionsMenu();
            updateTitle();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Selection mode inflates only the action menu, so mSearchItem keeps its previous value
        // and is not set up again here.
        if (inSelectionMode()) {
            inflater.inflate(R.menu.menu_records_select, menu);
        } else {
            inflater.inflate(R.menu.menu_records, menu);

            mSearchItem = menu.findItem(R.id.action_search);

            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            MenuItemCompat.setOnActionExpandListener(mSearchItem, mSearchExpandListener);

            SearchView sv = (SearchView) MenuItemCompat.getActionView(mSearchItem);

            sv.setIconifiedByDefault(true);
            sv.setOnQueryTextListener(mSearchHandler);
            sv.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            android.support.v7.widget.SearchView.SearchAutoComplete s = (android.support.v7.widget.SearchView.SearchAutoComplete) sv.findViewById(android.support.v7.appcompat.R.id.search_src_text);

            if (s != null) {
                // Suggestions appear after two typed characters.
                s.setThreshold(2);
                s.setAdapter(getSuggestionsAdapter());
                s.setMaxLines(5);
                s.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Each suggestion row carries its id as a Long tag, which the suggestions
                        // adapter maps back to a folder; rows without a folder are ignored.
                        Long cid = (Long) view.getTag();
                        RecordsAdapter.IFolder f = getSuggestionsAdapter().getFilter(cid);
                        if (f != null) {
                            // Collapsing first clears the text filter through the collapse
                            // listener, so the chosen folder is shown unfiltered.
                            mSearchItem.collapseActionView();
                            mListener.setSource(f);
                        }
                    }
                });
            }
        }
    }

    private boolean hasTextFilter() {
        // Both null and empty filters count as no filter.
        boolean has = false;
        if (mAdapter != null) {
            String f = mAdapter.getTextFilter();
            if (!Strings.isNullOrEmpty(f))
                has = true;
        }
        return has;
    }

    public String getTextFilter() {
        return mAdapter == null ? null : mAdapter.getTextFilter();
    }

    public void clearTextFilter() {
        // Public entry for clearing the search; the title falls back to the folder or app name.
        if (mAdapter != null) {
            mAdapter.setTextFilter(null);
        }
        updateTitle();
    }

    private void onSearchFilter(String nameFilter) {
        if (mAdapter != null)
            mAdapter.setTextFilter(nameFilter);
        updateTitle();
    }

    /**
     * The host activity implements this. It supplies and changes the folder source, opens a picked
     * recording, and rebuilds the options menu after selection mode changes.
     */
    public interface OnFragmentInteractionListener {
        RecordsAdapter.IFolder getSource();

        void setSource(RecordsAdapter.IFolder folder);

        void onRecordingPicked(Record r, View v);

        void invalidateOptionsMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (R.id.action_records_delete == id) {
            // An empty selection just leaves selection mode; otherwise deletion waits for
            // confirmation, and selection mode ends when the user confirms.
            Collection<Record> s = mAdapter.getSelectedCopy();
            if (!s.isEmpty())
                askDeleteRecord(s);
            else
                exitSelectionMode();
            return true;
        }

        if (R.id.action_records_share == id) {
            Collection<Record> s = mAdapter.getSelectedCopy();
            if (!s.isEmpty()) {
                RecordUtility.share(getActivity(), s);
            }
            // Share and transcribe leave selection mode at once, whether or not anything was
            // selected.
            exitSelectionMode();
            return true;
        }

        if (R.id.action_records_transcribe == id) {
            Collection<Record> s = mAdapter.getSelectedCopy();
            if (!s.isEmpty()) {
                askTranscribeRecords(s);
            }
            exitSelectionMode();
            return true;
        }

        if (R.id.action_records_select_all == id) {
            // Toggles all: with 5 rows and 3 selected it selects all 5, and with 5 of 5 it clears
            // them. Clearing here keeps selection mode on.
            if (mAdapter.getCount() != mAdapter.getSelected().size())
                mAdapter.selectAll();
            else
                mAdapter.clearSelection();
            return true;
        }

        if (R.id.action_import == id) {
            importFile();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void importFile() {
        // The picker starts at external storage, accepts files rather than only folders, and lists
        // only the endings Flow supports.
        new FileDialog(getActivity(), Environment.getExternalStorageDirectory())
                .setDirOnly(false)
                .setTitle(R.string.import_pick_file)
                .setFileEndsWith(Flow.getSupportedFormats())
                .setFileListener(new FileDialog.FileSelectedListener() {
                    @Override
                    public void fileSelected(File file) {
                        Flow.importFile(getActivity(), file);
                    }
                }).showDialog();
    }

    private void askTranscribeRecords(final Collection<Record> records) {
        // The selection is turned into an array before the dialog opens, and confirming schedules
        // exactly those records.
        final Record[] recordArray = records.toArray(new Record[records.size()]);
        UI.askUser(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TranscribeState st = App.get().getTranscribe();
                int n = st.scheduleForTranscribe(recordArray);
                // The toast reports the count returned by scheduleForTranscribe.
                Toast.makeText(getActivity(), getString(R.string.popup_requests_sent, n), Toast.LENGTH_LONG).show();
            }
        }, R.string.popup_are_you_shure, R.drawable.ic_textsms_black_24dp);
    }

    private void askDeleteRecord(final Collection<Record> records) {
        UI.askUser(getActivity(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                RecordsStorage storage = App.get().getRecords();
                storage.delete(records);
                exitSelectionMode();
                // Posting this event also reaches this fragment, which drops cached suggestions
                // and reloads the list.
                EventBus.getDefault().post(new RecordsListUpdated());
            }
        }, R.string.popup_records_title, android.R.drawable.ic_dialog_alert);
    }
}
