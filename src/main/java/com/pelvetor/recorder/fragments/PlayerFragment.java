/*
 * Shows one recording and plays it. The record is looked up by file path, and the fragment binds
 * to the running PlayerService so it can control playback. A 200 ms timer keeps the seek bar, the
 * time labels and the transcript highlight in step with the player. Edits to the note, bookmarks,
 * speaker matching and transcript view mode set mNeedSave, but the record is written only while
 * the player service is not running. onResume binds the service and subscribes to EventBus, and
 * onPause undoes both. Record, transcription-job and purchase events refresh the views.
 */
package com.pelvetor.recorder.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.repackaged.com.google.common.base.Strings;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.activities.SubscribeActivity;
import com.pelvetor.recorder.cloud.mail.CallSyncService;
import com.pelvetor.recorder.events.HeadsetPlayPressed;
import com.pelvetor.recorder.events.IAPInventoryUpdated;
import com.pelvetor.recorder.events.RecordUpdated;
import com.pelvetor.recorder.events.RecordsListUpdated;
import com.pelvetor.recorder.events.TranscribeJobUpdated;
import com.pelvetor.recorder.events.TranscribeStatusUpdated;
import com.pelvetor.recorder.model.Bookmark;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.RecordUtility;
import com.pelvetor.recorder.model.Transcription;
import com.pelvetor.recorder.model.io.RecordsFileIO;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.model.search.TextSearch;
import com.pelvetor.recorder.model.upload.SyncDataGmail;
import com.pelvetor.recorder.player.PlayerService;
import com.pelvetor.recorder.player.RemoteControlClientReceiver;
import com.pelvetor.recorder.recorder.RecordServiceBase;
import com.pelvetor.recorder.transcribe.TranscribeState;
import com.pelvetor.recorder.transcribe.format.CommandsFormatter;
import com.pelvetor.recorder.transcribe.format.Formatter;
import com.pelvetor.recorder.transcribe.format.TextViewFormatter;
import com.pelvetor.recorder.transcribe.subscription.Subscription;
import com.pelvetor.recorder.utility.Contacts;
import com.pelvetor.recorder.utility.GeoCoder;
import com.pelvetor.recorder.utility.Logger;
import com.pelvetor.recorder.utility.UI;
import com.pelvetor.recorder.views.BookmarkView;
import com.pelvetor.recorder.views.LocationView;
import com.pelvetor.recorder.views.RecordView;
import com.pelvetor.recorder.views.TranscribeStateLabel;
import com.pelvetor.recorder.views.TranscriptView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Serves as listener for three sources: the seek bar, the bound PlayerService's playback
 * callbacks, and the LocationView's maximize and minimize requests.
 */
public class PlayerFragment extends FragmentBase implements  SeekBar.OnSeekBarChangeListener,
                                                             PlayerService.IPlayerListener,
                                                             LocationView.IListener {

    /**
     * The host activity must implement this, or onAttach throws. closeSelf calls it when the file
     * or record cannot be shown and after the record is deleted.
     */
    public interface OnFragmentInteractionListener {
        void onPlayerReqClose();
    }

    /**
     * Name and optional round avatar for one transcript speaker. image stays null when the contact
     * has no picture, and updateTranscript then shows the name's initials instead.
     */
    public static class PersonVisualInfo {
        public String name;
        public Drawable image;
        /**
         * The contact image, if any, is wrapped as a circular drawable for the avatar.
         */
        public PersonVisualInfo(Contacts.Contact details, Resources resources) {
            name = details.name;
            if (details.image != null) {
                RoundedBitmapDrawable rbd =
                        RoundedBitmapDrawableFactory.create(resources, details.image);
                rbd.setCircular(true);
                image = rbd;
            }
        }
    }

    /**
     * The audio file being shown. It comes from the arguments or the player's current file, and
     * onPlayerPlay and a rename replace it.
     */
    private File mFile;
    /**
     * Record for mFile from the app's record list. When the lookup fails the fragment closes
     * itself, but onPlayerPlay can still assign null here.
     */
    private Record mRec;

    private ImageButton mPlayPauseBtn;
    private LinearLayout mTranscript;
    /**
     * TranscriptView rows currently in mTranscript. updateTranscript rebuilds this list, and
     * search filtering, playback highlighting and edit tracking loop over it.
     */
    private List<TranscriptView> mTV = new ArrayList<>();
    private RecordView mRV;
    private EditText mNote;
    /**
     * Raw search text. mFilter holds its split tokens, which are what the rows actually receive.
     */
    private String mFilterString;
    private View mFAB;
    private View mTranscribePanel;
    private ImageView mTranscribeImg;
    private TextView mTranscribeHint;
    private View mSubscribeButton;

    private MenuItem mEarphone;
    private OnFragmentInteractionListener mListener;
    /**
     * Playback position in ms that is kept while no service is bound, or that waits to be applied
     * once the service connects. -1 means none. onServiceConnected seeks only for values above 0.
     */
    private long mDelayedOffset = -1;
    /**
     * True while the record has changes that are not yet written. delayedSave clears it only after
     * a successful write.
     */
    private boolean mNeedSave = false;
    private LocationView mLocationView;
    private MenuItem mTranscriptViewModeItem;

    /**
     * Stops playback and flushes pending edits when the host removes this fragment.
     */
    @Override
    public void onRemoved() {
        onExit();
    }

    /**
     * Returns true when the back press was handled here. A visible copy-mode snackbar is dismissed
     * first, then a maximized map is minimized. Otherwise it returns false so the host handles
     * back.
     */
    @Override
    public boolean onBack() {
        boolean consumed = true;
        if (null != mSnackbar)
            mSnackbar.dismiss();
        else {
            if (mLocationView == null)
                consumed = false;
            else if (!mLocationView.isMaximized())
                consumed = false;
            else
                mLocationView.minimize();
        }

        return consumed;
    }

    /**
     * Resolves a GPS location to a readable address with GeoCoder off the main thread. The result
     * goes into the RecordView's details.
     */
    private class GPSTask extends AsyncTask<Record.GPSLocation, String, String> {

        private final Context mCtx;
        /**
         * Weak so that a slow lookup does not keep the view alive. onPostExecute skips the update
         * when the view is gone or the task was cancelled.
         */
        private final WeakReference<RecordView> mRV;

        public GPSTask(Context ctx, RecordView rv) {
            mCtx = ctx;
            mRV = new WeakReference<>(rv);
        }

        @Override
        protected String doInBackground(Record.GPSLocation... params) {
            return GeoCoder.resolveFormat(mCtx, params[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            if (!isCancelled() && null != mRV.get()) {
                mRV.get().setDetails(s, null);
            }
        }
    }

    /**
     * True while the copy snackbar is shown. The transcript is then rendered as one selectable
     * TextView instead of interactive rows.
     */
    private boolean mModeCopy;
    /**
     * Non-null only while the copy-mode snackbar is up. The copy menu item checks it so taps
     * cannot stack snackbars, and onBack dismisses it.
     */
    private Snackbar mSnackbar;

    /**
     * Either argument may be null; missing keys are handled in onCreate.
     */
    public static FragmentBase newInstance(Record rec, String filter) {

        PlayerFragment fragment = new PlayerFragment();
        Bundle args = new Bundle();
        // Only the file path is passed. onCreate looks the record up again; without a path it
        // shows the file being played, and with neither the fragment closes itself.
        if (rec != null)
            args.putString(FILE_NAME, rec.getFile().getAbsolutePath());
        if (filter != null)
            args.putString(FILTER, filter);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Only inflates the layout and wires listeners. Record data is filled in later by
     * displayRecordInfo from onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.fragment_player, container, false);

        mPlayPauseBtn = (ImageButton)v.findViewById(R.id.playpause);
        mPlayPauseBtn.setOnClickListener(mPlayBtnListener);
        mRV = (RecordView)v.findViewById(R.id.rv);

        mNote = (EditText)v.findViewById(R.id.note);
        mNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Marks the record dirty only on a real change. A null stored note and empty text
                // count as equal, so displayRecordInfo's setText on a note-less record does not
                // flag a save. Example: stored "a", typed "ab" flags a save; stored null, text ""
                // does not.
                if (mRec != null) {
                    String newNote = mNote.getText().toString();
                    String recNote = mRec.getNote();
                    if ((recNote != null || newNote.length() != 0) &&
                        !(newNote.equals(recNote))) {
                        mRec.setNote(newNote);
                        mNeedSave = true;
                    }
                }
            }
        });

        // Leaving the note field forces a save attempt. save sets mNeedSave even if the watcher
        // did not.
        mNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus)
                    save();
            }
        });

        SeekBar sb = (SeekBar)v.findViewById(R.id.words_play_seek);
        sb.setOnSeekBarChangeListener(this);

        v.setOnTouchListener(mHideInput);

        mFAB = v.findViewById(R.id.fab);
        // The FAB, the hint text and the subscribe button all share mOfferTranscribe, so each
        // either submits directly or shows the purchase dialog.
        mFAB.setOnClickListener(mOfferTranscribe);

        mTranscribePanel = v.findViewById(R.id.transcribe_panel);
        mTranscribeImg = (ImageView)v.findViewById(R.id.no_transcribe_img);
        mTranscribeHint = (TextView)v.findViewById(R.id.no_transcribe_hint);
        mTranscribeHint.setOnClickListener(mOfferTranscribe);

        mSubscribeButton = v.findViewById(R.id.subscribe);
        mSubscribeButton.setOnClickListener(mOfferTranscribe);

        View bookmarkAdd = v.findViewById(R.id.bookmark);
        bookmarkAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBookmark();
            }
        });

        mTranscript = (LinearLayout) v.findViewById(R.id.transcript);
        
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            String filename = args.getString(FILE_NAME);
            // Without a path in the arguments, the fragment shows whatever file the player service
            // currently holds.
            if (filename != null)
                mFile = new File(filename);
            else
                mFile = PlayerService.getCurrentFile();
            mFilterString = args.getString(FILTER);
            if (!Strings.isNullOrEmpty(mFilterString))
                mFilter = buildFilter(mFilterString);
        }

        // Closes when the file is missing or no record matches it. A filter string parsed above
        // stays even then.
        if (null != mFile && mFile.exists()) {
            mRec = App.get().getRecords().getByFile(mFile);
            if (null == mRec) {
                closeSelf();
            } else {
                // The map view is created only for GPS records and when the display preference is
                // not none. It is inflated without a parent, and onToggleLocationView later places
                // it in the header or the coordinator layout.
                if (mRec.hasGPS()) {
                    Preferences.LocationDisplay mode = getPrefs().getLocationDisplay();
                    if (mode != Preferences.LocationDisplay.none) {
                        mLocationView = (LocationView) getActivity().getLayoutInflater().inflate(R.layout.view_loc, null);
                        mLocationView.init(this, mRec, mode);
                        mLocationView.onCreate(savedInstanceState);
                    }
                }
            }
        }
        else {
            closeSelf();
        }
    }

    private void closeSelf() {
        if (null != mListener)
            mListener.onPlayerReqClose();
    }

    /**
     * Refreshes every record-derived view each time the fragment becomes visible.
     */
    @Override
    public void onStart() {
        super.onStart();
        displayRecordInfo();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mFile == null || !mFile.exists()) {
            closeSelf();
        } else {
            mDelayedOffset = -1;
            hookService();
            // Binding happens only if the player service is already running; hookService never
            // starts it.
            ActionBar bar = getActionBar();
            if (bar != null && !bar.isShowing())
                bar.show();
            setHasOptionsMenu(true);
            showUp(true);
            RemoteControlClientReceiver.register(getActivity());
            EventBus.getDefault().register(this);
            if (null != mLocationView)
                mLocationView.onResume();

            MainActivity mainActivity = getMainActivity();
            // Makes the hardware volume keys control the music stream while the player is on
            // screen.
            if (mainActivity != null)
                mainActivity.setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        }
    }
    
    /**
     * Argument keys for the file path and the search filter.
     */
    private static String FILE_NAME = "FILE_NAME";
    private static String FILTER = "FILTER";
    private String[] mFilter;

    /**
     * Splits the filter text into search tokens with TextSearch, the same split onSearchFilter
     * uses.
     */
    private String[] buildFilter(String filter) {

        return TextSearch.getSplit(filter);
    }

    /**
     * Mirrors onResume step by step. The EventBus unregister pairs with the register there, so
     * each resume registers exactly once.
     */
    @Override
    public void onPause() {
        getActivity().setVolumeControlStream(android.media.AudioManager.USE_DEFAULT_STREAM_TYPE);
        unhookService();
        RemoteControlClientReceiver.unregister(getActivity());
        EventBus.getDefault().unregister(this);
        if (null != mLocationView)
            mLocationView.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mLocationView != null)
            mLocationView.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        if (mLocationView != null) {
            mLocationView.onDestroy();
            mLocationView = null;
        }
        super.onDestroy();
    }

    /**
     * Search menu item, shown only for records with a transcription.
     */
    MenuItem mSearchItem;

    private String getFilterString() {
        return mFilterString;
    }

    /**
     * On expansion, puts the current filter text back into the SearchView. The post makes setQuery
     * run after the expansion completes. A null filter leaves the field empty.
     */
    private MenuItemCompat.OnActionExpandListener mSearchExpandListener = new MenuItemCompat.OnActionExpandListener() {
        @Override
        public boolean onMenuItemActionExpand(MenuItem menuItem) {

            if (null != mSearchItem) {

                final String filterString = getFilterString();
                final SearchView searchView = (SearchView)MenuItemCompat.getActionView(mSearchItem);
                if (searchView != null && filterString != null)
                    searchView.post(new Runnable() {

                        @Override
                        public void run() {
                            searchView.setQuery(filterString, true);
                        }
                    });
            }
            return true;
        }

        @Override
        public boolean onMenuItemActionCollapse(MenuItem menuItem) {
            return true;
        }
    };

    /**
     * A null filter clears highlighting. The existing rows are updated in place without a rebuild.
     */
    private void onSearchFilter(String filter) {

        mFilterString = filter;
        if (mFilterString != null)
            mFilter = TextSearch.getSplit(filter);
        else
            mFilter = null;

        updateFilter();
    }

    /**
     * Filters on every keystroke through onQueryTextChange. Submit returns false, so SearchView
     * keeps its default submit handling.
     */
    android.support.v7.widget.SearchView.OnQueryTextListener mSearchHandler =
            new android.support.v7.widget.SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String filter) {
            onSearchFilter(filter);
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.player, menu);
        menu.findItem(R.id.menu_call).setVisible(mRec != null && mRec.getPhone() != null);
        menu.findItem(R.id.menu_rename).setVisible(mRec != null && Record.Source.Note == mRec.getSource());
        menu.findItem(R.id.menu_copy).setVisible(mRec != null && mRec.hasTranscription());
        Transcription t = null;
        if (null != mRec)
            t = mRec.getTranscription();

        // The dialog/flow toggle appears only when the transcription has per-line data. Its icon
        // reflects the mode Formatter reports for this record.
        boolean hasDia = (t != null && t.lines != null);
        mTranscriptViewModeItem = menu.findItem(R.id.menu_dialog);
        mTranscriptViewModeItem.setVisible(hasDia);
        if (hasDia) {
            Transcription.TranscriptDisplayMode mode = Formatter.getFormatMode(mRec);
            mTranscriptViewModeItem.setIcon(Transcription.TranscriptDisplayMode.dia == mode ? R.drawable.dialog : R.drawable.flow);
        }

        mEarphone = menu.findItem(R.id.menu_earphone);
        mEarphone.setIcon(getPrefs().getEarphone() ? R.drawable.earphone : R.drawable.speaker);

        {
            mSearchItem = menu.findItem(R.id.menu_search);
            mSearchItem.setVisible(null != mRec && mRec.hasTranscription());
            MenuItemCompat.setOnActionExpandListener(mSearchItem, mSearchExpandListener);
            // The action view is expected to be the support SearchView from the menu resource.
            final android.support.v7.widget.SearchView searchView =
                (android.support.v7.widget.SearchView) MenuItemCompat.getActionView(mSearchItem);
            searchView.setIconifiedByDefault(true);
            searchView.setOnQueryTextListener(mSearchHandler);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();
        // Each handled item returns true. The copy branch continues to the base implementation
        // after showing its snackbar.
        if (R.id.menu_delete == id) {
            {
                if (null != mRec)
                    askDeleteRecord(mRec);
                return true;
            }
        } else if (R.id.menu_call == id) {
            if (null != mRec && mRec.getPhone() != null) {
                // ACTION_CALL dials the number directly without showing the dialer.
                Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + mRec.getPhone()));
                startActivity(intent);
            }
            return true;
        } else if (R.id.menu_share == id) {
            if (null != mRec)
                RecordUtility.share(getActivity(), Collections.singletonList(mRec));
            return true;
        } else if (R.id.menu_rename == id) {
            if (null != mRec)
                askRename(getActivity());
            return true;
        } else if (R.id.menu_earphone == id) {
            toggleEarphone();
            return true;
        } else if (R.id.menu_dialog == id) {
            // Toggles between dia and flow, stores the new mode on the record, saves it, and
            // rebuilds the transcript in the new layout.
            Transcription.TranscriptDisplayMode mode = Formatter.getFormatMode(mRec);
            mode = (Transcription.TranscriptDisplayMode.dia == mode) ?
                    Transcription.TranscriptDisplayMode.flow :
                    Transcription.TranscriptDisplayMode.dia;
            mRec.setTranscriptViewMode(mode);
            mTranscriptViewModeItem.setIcon(Transcription.TranscriptDisplayMode.dia == mode ? R.drawable.dialog : R.drawable.flow);
            save();
            updateTranscript();
            return true;
        } else if (R.id.menu_copy == id) {
            // The indefinite snackbar stays until Cancel or back dismisses it. Its onDismissed
            // callback leaves copy mode and clears mSnackbar.
            if (null == mSnackbar) {
                setCopyMode(true);
                mSnackbar = Snackbar.make(getView(), R.string.mode_copy, Snackbar.LENGTH_INDEFINITE);
                mSnackbar
                    .setAction(android.R.string.cancel, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSnackbar.dismiss();
                        }
                    })
                    .setCallback(new Snackbar.Callback() {
                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            super.onDismissed(snackbar, event);
                            setCopyMode(false);
                        }
                    });
                mSnackbar.show();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows an input dialog prefilled with the current title. The rename runs only on OK.
     */
    public void askRename(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

        builder.setTitle(R.string.rename_type);
        final EditText input = new EditText(ctx);
        input.setText(mRec.getTitle());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String title = input.getText().toString();
                // Nothing happens if the title did not change. Playback is stopped and unbound
                // before renaming, and mFile is refreshed from the record afterwards.
                if (!title.equals(mRec.getTitle())) {
                    stopPlayer();
                    unhookService();
                    RecordsFileIO.setTitle(ctx, mRec, title);
                    mNeedSave = false;
                    mFile = mRec.getFile();
                    // Updating the arguments makes a recreated fragment's onCreate open the
                    // renamed file instead of the old path.
                    getArguments().putString(FILE_NAME, mFile.getAbsolutePath());
                    displayRecordInfo();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.show();
    }

    /**
     * Flips the earphone preference and asks a bound service to reroute audio at once. Then it
     * updates the menu icon and shows a toast. It does nothing without an activity.
     */
    private void toggleEarphone() {
        if (getActivity() != null) {
            Preferences p = getPrefs();
            boolean on = !p.getEarphone();
            p.setEarphone(on);
            if (null != mPlayerService)
                mPlayerService.updateEarpiece();
            mEarphone.setIcon(on ? R.drawable.earphone : R.drawable.speaker);
            Toast.makeText(getActivity(), on ? R.string.earphone_on : R.string.earphone_off, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds a new Preferences over the current activity on every call, so it needs an attached
     * fragment.
     */
    private Preferences getPrefs() {
        return new Preferences(getActivity());
    }

    /**
     * On confirmation it runs onExit first, which stops playback and flushes pending edits. Then
     * it deletes the record, closes the fragment and tells lists to refresh.
     */
    private void askDeleteRecord(final Record record) {
        UI.askUser(getActivity(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onExit();
                        App.get().getRecords().delete(record);
                        closeSelf();
                        EventBus.getDefault().post(new RecordsListUpdated());
                    }
                }, R.string.record_delete, android.R.drawable.ic_dialog_alert);
    }

    /**
     * True if any transcript row reports a user edit since its flag was last reset.
     */
    private boolean isTVUserChanged() {
        for (TranscriptView tv : mTV)
            if (tv.isUserChanged())
                return true;
        return false;
    }

    private void resetTVUserChangesFlag() {
        for (TranscriptView tv : mTV)
            tv.resetUserChangesFlag();
    }

    /**
     * Stop is requested before saving because delayedSave writes only when the player service is
     * not running. Row edits are folded into mNeedSave so they are not lost.
     */
    private void onExit() {
        stopPlayer();

        mNeedSave |= isTVUserChanged();

        delayedSave();
    }

    /**
     * When no binding exists, the service is stopped directly instead, which covers a player that
     * is running but unbound.
     */
    private void stopPlayer() {
        if (null != mPlayerService) {
            mPlayerService.playerStop();
        }
        else {
            getActivity().stopService(new Intent(getActivity(), PlayerService.class));
        }
    }

    /**
     * Forces a write even without a tracked change, subject to delayedSave's conditions.
     */
    private void save() {
        mNeedSave = true;
        delayedSave();
    }

    /**
     * While the player service runs, the write is skipped and mNeedSave stays true, so a later
     * call such as onExit or a focus change writes it. The edit flags are reset only after the
     * record is written.
     */
    private void delayedSave() {
        if (mNeedSave && !PlayerService.IsRunning(getActivity())) {
            if (null != mRec) {
                mRec.markUpdated();
                RecordsFileIO.toFile(mRec);
                resetTVUserChangesFlag();
                mNeedSave = false;
            }
        }
    }

    @Override
    public void onPlayerPlay(File file) {

        if (null != file) {
            mFile = file;
            mRec = App.get().getRecords().getByFile(mFile);
            m_inSeek = false;
            m_updateTimer.postDelayed(m_updater, 200);
            onPausedChanged(mPlayerService.isPaused());
            displayRecordInfo();
        }
    }

    /**
     * Fills every view from mRec and needs an attached view. The title is blanked so only the
     * record header shows it.
     */
    private void displayRecordInfo() {

        if (null != mRec) {
            getActivity().setTitle("");

            View v = getView();
            if (v != null) {
                mNote.setText(mRec.getNote());

                setTimestamps(v, (int) mRec.getLength(), 0);

                mRV.setRecord(mRec);
                mRV.showDetails(false);

                UI.setText(v, R.id.tvRej, TranscribeState.getRejectReason(mRec, getResources()));
                updateTranscribeStateControls(false);
                updateUploadStatus(v);

                updateTranscript();

                List<Record.GPSLocation> locations = mRec.getLocation();
                // Only the first recorded location is resolved into an address, and only when a
                // platform geocoder is present.
                if (locations != null && !locations.isEmpty()) {
                    if (Geocoder.isPresent()) {
                        Context ctx = getActivity();
                        if (ctx != null)
                            new GPSTask(ctx, mRV).execute(locations.get(0));
                    }

                    if (null != mLocationView)
                        mLocationView.display();
                }
            }
        }
    }

    /**
     * A subscription counts as present when one is stored locally. TranscribeState decides from
     * that and the record.
     */
    private boolean canSubmitToTranscribe() {
        boolean subscribed = null != Subscription.getStored(getActivity());
        return TranscribeState.canSubmit(mRec, subscribed);
    }

    /**
     * Queues the record for transcription and animates the controls into the enqueued state.
     */
    private void transcribe() {
        App.get().getTranscribe().scheduleForTranscribe(mRec);
        updateTranscribeStateControls(true);
    }

    /**
     * A null view falls back to the fragment's root. If there is no root either, nothing is
     * updated.
     */
    private void updateUploadStatus(View v) {
        if (null == v) {
            v = getView();
            if (null == v)
                return;
        }

        // An interval of -1 disables call sync, so the upload label is cleared.
        if (-1 == getPrefs().getCallSyncInterval()) {
            UI.setText(v, R.id.tvUpld, null);
        }
        else {
            SyncDataGmail gmail = mRec.getSyncData().getGmail();
            if (null != gmail) {
                // Scheduled when the record changed after its last Gmail upload, otherwise
                // uploaded.
                boolean needUpload = gmail.needUpload(mRec.getModifiedDate());
                UI.setText(v, R.id.tvUpld, getString(needUpload ? R.string.gmail_scheduled : R.string.gmail_uploaded));
            } else if (!CallSyncService.canBeUploaded(mRec)) {
                UI.setText(v, R.id.tvUpld, getString(R.string.gmail_upload_restrictions));
            } else {
                UI.setText(v, R.id.tvUpld, null);
            }
        }
    }

    /**
     * Slides v vertically by h pixels. Showing starts at offset h, makes the view visible and
     * slides it to 0. Hiding slides to h, then sets GONE and resets the offset so a later show
     * without animation is not displaced. The view stays disabled until the 500 ms animation ends,
     * and is enabled only when shown.
     */
    private static void animate(final boolean show, final View v, float h) {
        if (show) {
            v.setTranslationY(h);
            v.setVisibility(View.VISIBLE);
        }
        v.setEnabled(false);
        v.animate()
                .translationY(show ? 0f : h)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        v.setEnabled(show);
                        if (!show) {
                            v.setVisibility(View.GONE);
                            v.setTranslationY(0f);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                }).setDuration(500)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * animated chooses between the slide animation and an instant visibility change. The FAB
     * slides by 300 px, the panel by its own height.
     */
    private void displayTranscribeStateControls(boolean animated, boolean fab, boolean panel) {
        if (animated) {
            animate(fab, mFAB, 300);
            animate(panel, mTranscribePanel, mTranscribePanel.getHeight());
        } else {
            mFAB.setVisibility(fab ? View.VISIBLE : View.GONE);
            mTranscribePanel.setVisibility(panel ? View.VISIBLE : View.GONE);
        }
    }
    /**
     * Chooses which transcription controls to show. A record that is not accepted hides all of
     * them. When enqueued, the FAB is replaced by the status panel with a cancel button. Otherwise
     * the FAB shows when submission is allowed, and the hint text depends on record length,
     * partial transcription and subscription.
     */
    private void updateTranscribeStateControls(boolean animated) {

        final boolean accepted = TranscribeState.isAccepted(mRec);
        if (accepted) {
            final boolean hasSubscription = null != Subscription.getStored(getActivity());
            final boolean hasAnyTranscription = mRec.hasTranscription();

            final TranscribeState transcribe = App.get().getTranscribe();
            final boolean enqueued = transcribe.isEnqueued(mRec);
            final boolean canSubmitToTranscribe = canSubmitToTranscribe();

            // The placeholder image appears only while the record has no transcription.
            if (hasAnyTranscription) {
                mTranscribeImg.setVisibility(View.GONE);
            } else {
                mTranscribeImg.setVisibility(View.VISIBLE);
                mTranscribeImg.setOnClickListener(enqueued ? null : mOfferTranscribe);
                if (!enqueued) {
                    mTranscribeImg.setAlpha(hasSubscription ? 0.5f : 1f);
                    mTranscribeImg.setImageResource(R.drawable.ic_transcribe_quark);
                } else {
                    mTranscribeImg.setAlpha(0.5f);
                    // Below Lollipop the loading drawable is not set, and only the alpha changes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final Drawable aniDrawable = getResources().getDrawable(R.drawable.loading, getActivity().getTheme());
                        mTranscribeImg.setImageDrawable(aniDrawable);
                        if (aniDrawable instanceof Animatable) {
                            // The start is posted so it runs on a later main-thread pass, after
                            // the image view has taken the new drawable.
                            new Handler().post(new Runnable() {
                                @Override
                                public void run() {
                                    ((Animatable) aniDrawable).start();
                                }
                            });
                        }
                    }
                }
            }

            if (enqueued) {
                displayTranscribeStateControls(animated, false, true);

                mTranscribePanel.setOnClickListener(null);

                final TranscribeStateLabel label = (TranscribeStateLabel)mTranscribePanel.findViewById(R.id.transcribeState);
                TranscribeState.Job job = transcribe.getJob(mRec.getUUID());
                label.setState(job);
                View btnCancel = mTranscribePanel.findViewById(R.id.transcribeCancel);
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Removes the job from the queue and animates back to the idle controls.
                        transcribe.remove(mRec);
                        updateTranscribeStateControls(true);
                    }
                });

                mSubscribeButton.setVisibility(View.GONE);
                mTranscribeHint.setVisibility(View.GONE);
            }
            else {
                displayTranscribeStateControls(animated, canSubmitToTranscribe,false);

                final boolean isShort = isFreeTranscribe();

                final boolean partiallyTranscribed = mRec.isPartiallyTranscribed();
                final boolean isFullTranscript = hasAnyTranscription && !partiallyTranscribed;

                // Example: a 45-second call with no transcription and no queued job is short, so
                // it gets the free-transcription hint and no subscribe button.
                if (isFullTranscript) {
                    mSubscribeButton.setVisibility(View.GONE);
                    mTranscribeHint.setVisibility(View.GONE);
                }
                else if (isShort) {
                    mSubscribeButton.setVisibility(View.GONE);
                    mTranscribeHint.setVisibility(View.VISIBLE);
                    mTranscribeHint.setText(R.string.free_transcribe_help);
                } else {
                    mTranscribeHint.setVisibility(View.VISIBLE);

                    // A partial transcript offers the subscribe button only to users without a
                    // subscription. In the branch below, the subscribe button stays hidden either
                    // way.
                    if (partiallyTranscribed) {
                        mSubscribeButton.setVisibility(hasSubscription ? View.GONE : View.VISIBLE);
                        mTranscribeHint.setText(hasSubscription ? R.string.full_transcribe_help : R.string.free_transcribe_half_help);
                    } else {
                        if (hasSubscription) {
                            mTranscribeHint.setText(R.string.free_transcribe_help);
                            mSubscribeButton.setVisibility(View.GONE);
                        } else {
                            mTranscribeHint.setText(R.string.free_transcribe_help_0);
                            mSubscribeButton.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            mTranscribeImg.setVisibility(View.GONE);
            mSubscribeButton.setVisibility(View.GONE);
            mTranscribeHint.setVisibility(View.GONE);

            displayTranscribeStateControls(false, false,false);
        }
    }

    /**
     * Lengths here are in ms, the same unit the seek bar uses, so 60 * 1000 means under one
     * minute.
     */
    private boolean isFreeTranscribe() {
        return mRec.getLength() < 60 * 1000;
    }

    /**
     * Only refreshes the job label; used for job progress events.
     */
    private void updateTranscribePanel(TranscribeState.Job job) {
        final TranscribeStateLabel label = (TranscribeStateLabel)mTranscribePanel.findViewById(R.id.transcribeState);
        label.setState(job);
    }

    private View.OnClickListener mOfferTranscribe = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            offerTranscribe();
        }
    };

    /**
     * Submits at once when allowed. Otherwise it explains transcription and offers a purchase
     * through SubscribeActivity.
     */
    private void offerTranscribe() {

        if (canSubmitToTranscribe())
            transcribe();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.transcribe_help);
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(R.string.pelvetor_account_purchase, mSubscribeBtn);
            builder.show();
        }
    }

    private DialogInterface.OnClickListener mSubscribeBtn = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            startActivity(new Intent(getActivity(), SubscribeActivity.class));
        }
    };

    @Override
    public void onToggleLocationView(LocationView lv, boolean maximize) {
        View root = getView();
        if (null != root) {
            mFAB.setVisibility(!maximize && canSubmitToTranscribe() ? View.VISIBLE : View.GONE);

            ViewGroup prev = (ViewGroup)lv.getParent();
            // Re-adding to the same parent would detach the map, and osmdroid then drops its overlays.
            if (null != prev && prev.getId() == (maximize ? R.id.cl : R.id.player_header))
                return;
            if (null != prev)
                prev.removeView(lv);

            if (maximize) {
                CoordinatorLayout parent = (CoordinatorLayout)root.findViewById(R.id.cl);
                parent.addView(lv);
            } else {
                LinearLayout parent = (LinearLayout)root.findViewById(R.id.player_header);
                parent.addView(lv, 0);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TranscribeStatusUpdated event) {
        if (null != mRec && event.record.equals(mRec.getUUID())) {
            displayRecordInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RecordUpdated event) {
        if (null != mRec && event.record.equals(mRec.getUUID())) {
            displayRecordInfo();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TranscribeJobUpdated event) {
        if (null != mRec && event.job.getRecord().equals(mRec.getUUID())) {
            updateTranscribePanel(event.job);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(IAPInventoryUpdated event) {
        updateTranscribeStateControls(true);
    }

    @Override
    public void onPlayerStop() {

        mDelayedOffset = -1;

        m_updateTimer.removeCallbacks(m_updater);
        setPlayBtnIcon(true);

        View root = getView();
        if (root != null)
            setSeekBar(root, null != mRec ? (int)mRec.getLength() : 1, 0);
    }

    @Override
    public void onSeekComplete() {
        m_inSeek = false;
    }

    @Override
    public void onPausedChanged(boolean bPaused) {
        setPlayBtnIcon(bPaused);
    }

    /**
     * true shows the play icon (playback paused or stopped), false shows pause.
     */
    private void setPlayBtnIcon(boolean iconPlay) {
        mPlayPauseBtn.setImageResource(!iconPlay ?
                R.drawable.av_pause :
                R.drawable.av_play);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HeadsetPlayPressed event) {
        if (!PlayerService.IsRunning(getActivity()) && mFile != null) {
            PlayerService.play(getActivity(), mFile);
            hookService();
        }
    }

    /**
     * Plays from offset in ms. A bound service starts playing and seeks at once. Otherwise the
     * offset is stored, the service is started with this file, and onServiceConnected seeks once
     * it binds.
     */
    public void playOffset(long offset) {

        if (mPlayerService != null) {
            mPlayerService.playerPlay();
            mPlayerService.seekTo((int) offset);
        }
        else {
            mDelayedOffset = (int)offset;
            PlayerService.play(getActivity(), mFile);
            hookService();
        }
    }

    // adds bookmark to current position
    private void addBookmark() {

        // Unbound, the last position stored by the updater or the seek bar is used. That can be
        // -1, which the overload maps to 0.
        long bookmarkTS = mPlayerService == null ? mDelayedOffset : mPlayerService.getPosition();
        addBookmark(bookmarkTS);
    }

    // adds bookmark to specified position
    public void addBookmark(long bookmarkTS) {

        if (-1 == bookmarkTS)
            bookmarkTS = 0;

        List<Bookmark> bookmarks = mRec.getBookmarks();
        // Duplicates are matched by exact timestamp: a second bookmark at 12000 ms is refused, but
        // 12001 ms is accepted.
        for (Bookmark b : bookmarks) {
            if (b.Time == bookmarkTS) {
                Toast.makeText(getActivity(), R.string.bookmark_exist, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        Bookmark bookmark = new Bookmark("", bookmarkTS);

        mRec.addBookmark(new Bookmark("", bookmarkTS));

        // Show banner to the user that a bookmark has been added
        RecordServiceBase.showBookmarkToast(getActivity(), bookmark);

        // The transcript is rebuilt so the new bookmark appears in place, then the record is
        // saved.
        updateTranscript();
        save();
    }

    private void setCopyMode(boolean copy) {
        // updateTranscript needs an activity, so nothing is changed while the fragment is leaving.
        if (isDetached() || isRemoving() || getActivity() == null)
            return;

        // setCopyMode(false) is called from mSnackbar.Callback
        mSnackbar = null;

        mModeCopy = copy;
        updateTranscript();
    }

    /**
     * Rebuilds the whole transcript area from mRec. mTV is emptied first so filtering and
     * highlighting never reach rows that are detached.
     */
    private void updateTranscript() {

        final LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        mTranscript.removeAllViews();
        mTV.clear();

        // Copy mode renders the formatted text into one selectable TextView at the user's
        // transcript font size. Bookmarks and speaker bubbles are left out.
        if (mModeCopy) {

            TextViewFormatter textViewFormatter = new TextViewFormatter(getResources());
            Formatter.format(textViewFormatter, mRec);

            TextView tv = new TextView(getActivity());

            float fontSize = getPrefs().getTranscriptFontSize(getResources());

            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            tv.setTextIsSelectable(true);
            tv.setText(textViewFormatter.finish());
            mTranscript.addView(tv);
        }
        else {

            Transcription t = mRec.getTranscription();
            // matchedSpeakerIdx 1 or 2 marks which transcript speaker is the user. Null or 0 means
            // unmatched, kept here as -1.
            int matchedSpeaker = -1;
            if (null != t && null != t.matchedSpeakerIdx && 0 != t.matchedSpeakerIdx)
                matchedSpeaker = t.matchedSpeakerIdx;

            PersonVisualInfo s1, s2;
            s1 = s2 = null;
            // Example: matchedSpeaker 2 gives s1 = interlocutor and s2 = me. The bubble layout
            // still follows c.speaker, and only the avatar data swaps.
            if (0 < matchedSpeaker) {
                PersonVisualInfo me, interlocutor;
                me = getMyDetails();
                interlocutor = getInterlocutorDetails();
                if (1 == matchedSpeaker) {
                    s1 = me;
                    s2 = interlocutor;
                } else {
                    s1 = interlocutor;
                    s2 = me;
                }
            }

            final CommandsFormatter formatter = new CommandsFormatter();
            for (CommandsFormatter.Command c : Formatter.format(formatter, mRec)) {

                // Each command is either a bookmark or a text span from c.start to c.end. Speaker
                // 0 gets a plain row with no bubble.
                if (null != c.bookmark) {
                    BookmarkView bookmark = (BookmarkView) layoutInflater.inflate(R.layout.bookmark_seek, null);
                    mTranscript.addView(bookmark);
                    bookmark.set(mBookmarkListener, c.bookmark, mRec.getLength());
                } else {
                    TranscriptView tv;
                    if (0 == c.speaker) {
                        tv = new TranscriptView(getActivity(), null);
                        mTranscript.addView(tv);
                    } else {
                        View part = layoutInflater.inflate(1 == c.speaker ?
                                        R.layout.transcript_me :
                                        R.layout.transcript_interlocutor,
                                null);
                        tv = (TranscriptView)part.findViewById(R.id.transcript_view);
                        ImageView icon = (ImageView)part.findViewById(R.id.image_interlocutor);
                        TextView initials = (TextView)part.findViewById(R.id.text_interlocutor);

                        // Each avatar opens the speaker-matching dialogs, which read the bubble's
                        // tag.
                        icon.setOnClickListener(m_speakerSelector);

                        PersonVisualInfo s = 1 == c.speaker ? s1 : s2;
                        // Without contact info, the matched speaker's bubble gets the duet_other
                        // label, and other bubbles keep the layout's default.
                        if (null == s) {
                            if (c.speaker == matchedSpeaker)
                                initials.setText(R.string.duet_other);
                        } else {
                            if (null != s.image) {
                                icon.setImageDrawable(s.image);
                                initials.setText("");
                            } else if (!com.google.common.base.Strings.isNullOrEmpty(s.name))
                                initials.setText(Contacts.getInitials(s.name));
                        }
                        mTranscript.addView(part);
                    }
                    tv.set(t, this, c.start, c.end);
                    mTV.add(tv);
                }
            }
            // Reapplies the current search to the new rows, since they start without a filter.
            updateFilter();
        }
    }

    /**
     * Looks up the user's contact by treating the stored account ID as an email address. Any
     * missing step gives null, and the bubble falls back to initials or the default label.
     */
    private PersonVisualInfo getMyDetails() {

        PersonVisualInfo result = null;
        String id = getPrefs().getAccountID();
        if (null != id) {
            Long contactId = Contacts.getContactIdByEmail(getActivity(), id);
            if (null != contactId) {
                Contacts.Contact details = Contacts.getDetails(getActivity(), contactId.longValue(), Contacts.ImageType.thumb);
                if (null != details)
                    result = new PersonVisualInfo(details, getResources());
            }
        }

        return result;
    }

    /**
     * Looks up the other party by phone number. Returns null when the record has no interlocutor
     * phone or no contact matches.
     */
    private PersonVisualInfo getInterlocutorDetails() {
        PersonVisualInfo result = null;
        Record.Person interlocutor = mRec.getInterlocutor();
        if (interlocutor != null && interlocutor.Phone != null) {
            Contacts.Contact details = Contacts.getDetails(getActivity(), interlocutor.Phone, Contacts.ImageType.thumb);
            if (details != null)
                result = new PersonVisualInfo(details, getResources());
        }

        return result;
    }

    /**
     * Edits from bookmark rows are applied to the record and saved. Delete defers its rebuild to a
     * later main-thread pass, while update rebuilds at once.
     */
    private BookmarkView.IBookmarkListener mBookmarkListener = new BookmarkView.IBookmarkListener() {
        @Override
        public void delete(Bookmark bookmark) {
            mRec.removeBookmark(bookmark);
            save();
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    updateTranscript();
                }
            });
        }

        @Override
        public void play(Bookmark bookmark) {
            playOffset(bookmark.Time);
        }

        @Override
        public void update(Bookmark bookmark) {
            mRec.updateBookmark(bookmark);
            save();
            updateTranscript();
        }
    };

    /**
     * Without a transcription it does nothing. If a speaker is already matched, the only choice
     * offered is to reset it. Otherwise the tapped bubble's tag ("1" or "2") is used: Note
     * recordings only confirm that this bubble is the user, while calls ask whether it is the user
     * or the interlocutor. Example: tapping tag "1" and choosing interlocutor stores speaker 2.
     */
    private View.OnClickListener m_speakerSelector = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            final Transcription transcription = mRec.getTranscription();
            if (null == transcription)
                return;

            if (null != transcription.matchedSpeakerIdx && 0 != transcription.matchedSpeakerIdx) {
               new AlertDialog.Builder(getActivity())
                       .setMessage(R.string.speaker_reset)
                       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                           public void onClick(DialogInterface dialog, int whichButton) {
                               setSpeaker(transcription, null);
                           }
                       })
                       .setNegativeButton(android.R.string.cancel, null)
                       .show();
                return;
            }

            final String tag = (String)v.getTag();
            if (null == tag)
                return;

            if (Record.Source.Note == mRec.getSource()) {
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.speaker_yes)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Integer speaker = "1".equals(tag) ? 1 : 2;
                                setSpeaker(transcription, speaker);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .show();
                return;
            }

            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.speaker_me_or_interlocutor)
                    .setPositiveButton(R.string.speaker_me, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Integer speaker = "1".equals(tag) ? 1 : 2;
                            setSpeaker(transcription, speaker);
                        }
                    })
                    .setNegativeButton(R.string.speaker_interlocutor, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Integer speaker = "1".equals(tag) ? 2 : 1;
                            setSpeaker(transcription, speaker);
                        }
                    })
                    .setNeutralButton(android.R.string.cancel, null)
                    .show();
        }
        // Stores the match, saves it, and rebuilds so the avatars move to the right bubbles.
        private void setSpeaker(final Transcription t, Integer speaker) {
            t.matchedSpeakerIdx = speaker;
            save();
            updateTranscript();
        }
    };

    /**
     * Pushes the current search tokens, or null, to every row.
     */
    private void updateFilter() {
        for (TranscriptView tv : mTV)
            tv.setFilter(mFilter);
    }

    /**
     * Tells every row the playback position so it can highlight the matching words.
     */
    private void setPlayingTimePosition(long position) {
        for (TranscriptView tv : mTV)
            tv.setPlayingTimePosition(position);
    }

    /**
     * Skipped while the user drags or a seek is pending, so the bar does not jump back. Unbound,
     * it shows 0 of the record length. The position is also stored in mDelayedOffset, so a
     * bookmark added after the service unbinds uses the last known position.
     */
    protected void syncSeekbar() {

        if (m_inTrack || m_inSeek)
            return;

        View root = getView();
        if (root != null) {

            int position = 0;
            int length = -1;

            if (mPlayerService != null) {

                position = mPlayerService.getPosition();
                length = mPlayerService.getDuration();
            }
            else if (null != mRec){
                position = 0;
                length = (int)mRec.getLength();
            }

            mDelayedOffset = position;

            setSeekBar(root, length, position);
            setPlayingTimePosition(position);
        }
    }

    /**
     * Scales position to the bar's range. A length of 0 becomes 1 to avoid dividing by zero.
     * Example: max 1000, position 30000, length 120000 gives progress 250.
     */
    private void setSeekBar(View root, int length, int position) {

        if (length == 0)
            length = 1;

        SeekBar b = (SeekBar)root.findViewById(R.id.words_play_seek);
        b.setProgress(b.getMax() * position / length);
        setTimestamps(root, length, position);
    }

    /**
     * Shows elapsed time and total length as MM:SS, the total prefixed with "/".
     */
    private void setTimestamps(View root, long length, long position) {
        TextView tve = (TextView)root.findViewById(R.id.elapsed);
        TextView tvl = (TextView)root.findViewById(R.id.length);
        tve.setText(UI.formatTimeMMSS(position));
        tvl.setText("/" + UI.formatTimeMMSS(length));
    }

    /**
     * Bound player service, or null when not bound. Nearly every playback path branches on this.
     */
    private PlayerService mPlayerService;

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        m_inTrack = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Converts the bar position back to ms. Unbound, the value is only stored for the next
        // play: progress 500 of 1000 on a 90000 ms record gives 45000. Bound, the service seeks,
        // and m_inSeek blocks syncing until onSeekComplete.
        m_inTrack = false;
        if (null == mPlayerService) {
            // allows position change even when not playing
            if (null != mRec) {
                int length = (int) mRec.getLength();
                mDelayedOffset = seekBar.getProgress() * length / seekBar.getMax();
                setTimestamps(getView(), length, mDelayedOffset);
            }
        } else {
            m_inSeek = true;
            mDelayedOffset = seekBar.getProgress() * mPlayerService.getDuration() / seekBar.getMax();
            mPlayerService.seekTo((int)mDelayedOffset);
        }
    }

    private View.OnClickListener mPlayBtnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A bound service just toggles play and pause, dropping any stored offset. Otherwise
            // the file is started and bound.
            if (null != mPlayerService) {
                mDelayedOffset = -1;
                mPlayerService.togglePlay();
            }
            else {
                if (mFile != null) {
                    PlayerService.play(getActivity(), mFile);
                    hookService();
                }
            }
        }
    };

    /**
     * Drives the 200 ms updater. onPlayerPlay starts it, and onPlayerStop and unhookService remove
     * it.
     */
    private Handler m_updateTimer = new Handler();
    private Runnable m_updater = new Runnable() {
        public void run() {
            // It reschedules itself before syncing, so it repeats until its callbacks are removed.
            m_updateTimer.postDelayed(m_updater, 200);
            syncSeekbar();
        }
    };

    private boolean m_inTrack = false;
    private boolean m_inSeek = false;

    /**
     * Whether bindService reported success. unhookService unbinds only when this is set.
     */
    private boolean m_binded = false;

    /**
     * Binds only to a running service; flag 0 never creates it. An earlier binding is released
     * first so only one stays active. A failed unbind is logged and binding goes ahead.
     */
    protected void hookService() {

        if (PlayerService.IsRunning(getActivity())) {
            try {
                if (m_binded)
                    getActivity().unbindService(mConnection);
            } catch (Exception e) {
                Logger.log("PlayerFragment.hookService", e);
            }
            m_binded = getActivity().bindService(new Intent(getActivity(), PlayerService.class), mConnection, 0);
        }
    }

    /**
     * The flag is cleared before unbinding, and the service's handler is detached so it stops
     * calling back into this fragment.
     */
    private void unhookService() {

        m_updateTimer.removeCallbacks(m_updater);
        if (m_binded) {
            m_binded = false;
            if (null != mPlayerService) {
                mPlayerService.SetHandler(null);
                mPlayerService = null;
            }
            getActivity().unbindService(mConnection);
        }
    }

    /**
     * Connect registers the fragment as the player's listener, syncs the icon and applies a
     * waiting offset. Example: dragging to 45000 ms before play makes the service seek there as
     * soon as it binds.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            mPlayerService = ((PlayerService.LocalBinder) service).getService();
            mPlayerService.SetHandler(PlayerFragment.this);
            setPlayBtnIcon(mPlayerService.isPaused());

            if (mDelayedOffset > 0)
                mPlayerService.seekTo((int)mDelayedOffset);

            mDelayedOffset = -1;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            mPlayerService.SetHandler(null);
            mPlayerService = null;
        }
    };
}
