/*
 * Hosts one fragment container and a navigation drawer, and swaps the container between a records
 * list, a recording screen and a player screen. The drawer offers all records, filters by record
 * source, and a tree of locality filters built from geo tags. Picking a filter stores it in
 * mSource and posts ListFilterChanged on the EventBus. Each resume re-syncs the shown fragment
 * with whichever recording or player service is running, then registers for bus events that swap
 * fragments or rebuild the drawer; pause unregisters. Back steps from recording or player to the
 * list, then clears the filter, then leaves the activity.
 */
package com.pelvetor.recorder.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.DividerDrawerItem;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.ProfileDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.events.ListFilterChanged;
import com.pelvetor.recorder.events.LocalityMapUpdated;
import com.pelvetor.recorder.events.RecordingComplete;
import com.pelvetor.recorder.events.RecordingStarted;
import com.pelvetor.recorder.events.RecordsListUpdated;
import com.pelvetor.recorder.fragments.FragmentBase;
import com.pelvetor.recorder.fragments.PlayerFragment;
import com.pelvetor.recorder.fragments.RecordingFragment;
import com.pelvetor.recorder.fragments.RecordsListFragment;
import com.pelvetor.recorder.importing.LongTaskService;
import com.pelvetor.recorder.model.GeoTagStorage;
import com.pelvetor.recorder.model.Node;
import com.pelvetor.recorder.model.Record;
import com.pelvetor.recorder.model.preferences.Preferences;
import com.pelvetor.recorder.player.PlayerService;
import com.pelvetor.recorder.recorder.CallRecordService;
import com.pelvetor.recorder.recorder.VoiceRecordService;
import com.pelvetor.recorder.utility.Contacts;
import com.pelvetor.recorder.utility.OS;
import com.pelvetor.recorder.utility.Permissions;
import com.pelvetor.recorder.utility.UI;
import com.pelvetor.recorder.views.RecordsAdapter.IFolder;
import com.pelvetor.recorder.views.SecondaryExpandableDrawerItem;
import com.pelvetor.recorder.views.filters.Builder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity
        extends AppCompatActivity
        implements PlayerFragment.OnFragmentInteractionListener,
                   RecordingFragment.OnFragmentInteractionListener,
                   RecordsListFragment.OnFragmentInteractionListener {

    // identifiers of the location drawer items carry this bit
    private static final int DRAWER_ITEM_CUSTOM = 0x8000;

    /**
     * Emptied and refilled by updateDrawerProfile on creation and on every resume.
     */
    private AccountHeader    mHeader;
    private Drawer           mDrawer;
    /**
     * Fragment currently placed in fragment_container, null until the first show call; its runtime
     * type drives the show guards and navigateBack.
     */
    private FragmentBase     mFragment;
    /**
     * Created lazily on the first list display and reused for every later one; getSearchFilter
     * reads its text filter.
     */
    private RecordsListFragment mRootFragment;
    /**
     * Current list filter; null means all records.
     */
    private IFolder mSource;
    /**
     * True only between onResume and onPause; the fragment callbacks switch fragments only while
     * it is set.
     */
    private boolean mActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_main );

        // Must run before onResume, because syncFragment and the show methods dereference mDrawer.
        buildDrawer();

        Intent intent = getIntent();
        // A launch intent carrying an error bundle shows that error, and the crash report check is
        // skipped for this launch.
        if( intent != null && intent.hasExtra(UI.ERROR_BUNDLE_KEY) )
            displayBackgroundError(intent.getBundleExtra(UI.ERROR_BUNDLE_KEY));
        else
            OS.checkCrashReport( this, null, false );

        VoiceRecordService.checkShortcutNotification(this);
    }

    /**
     * Missing title or details read as null; the OK button has no listener, so it only dismisses
     * the dialog.
     */
    private void displayBackgroundError(Bundle e) {
        String title = e.getString(UI.ERROR_BUNDLE_TITLE, null);
        String details = e.getString(UI.ERROR_BUNDLE_DETAILS, null);

        new AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(details)
            .setPositiveButton(android.R.string.ok, null)
            .show();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    private void buildDrawer(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar becomes the action bar before the drawer is built with it, so showUp can
        // later reach it through getSupportActionBar.
        setSupportActionBar(toolbar);

        // Create the Header
        mHeader = new AccountHeaderBuilder()
            .withActivity(this)
            .withHeaderBackground(android.R.color.holo_blue_light)
            .withCompactStyle(true)
            .withProfileImagesClickable(false)
            .withSelectionListEnabled(false)
            .withHeaderBackground(R.drawable.splash)
            .build();
        // Needs mHeader assigned first, since updateDrawerProfile starts with mHeader.clear().
        updateDrawerProfile();

        mDrawer = new DrawerBuilder()
                .withActivity(this)
                .withToolbar(toolbar)
                .withTranslucentStatusBar(false)
                .withAccountHeader(mHeader)
                .withOnDrawerNavigationListener(new Drawer.OnDrawerNavigationListener() {
                    @Override
                    public boolean onNavigationClickListener(View clickedView) {
                        return MainActivity.this.navigateBack();
                    }
                })
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Fixed items use their string resource id as identifier; locality items
                        // use DRAWER_ITEM_CUSTOM plus a counter, e.g. 0x8001 for the first one.
                        int id = drawerItem.getIdentifier();

                        // Each branch falls through to close the drawer and report the click as
                        // handled; an unknown identifier returns false and the drawer stays open.
                        if( R.string.drawer_settings == id )
                            showSettings();
                        else if( R.string.drawer_all_records == id )
                            setGotoList(null);
                        else if( R.string.drawer_in_records == id )
                            setGotoList(Builder.makeSourceSource(MainActivity.this, Record.Source.CallIncoming));
                        else if( R.string.drawer_out_records == id )
                            setGotoList(Builder.makeSourceSource(MainActivity.this, Record.Source.CallOutgoing));
                        else if( R.string.drawer_notes_records == id )
                            setGotoList(Builder.makeSourceSource(MainActivity.this, Record.Source.Note));
                        else if( (DRAWER_ITEM_CUSTOM & id) != 0 )
                            makeFilter(drawerItem.getTag());
                        else
                            return false;

                        mDrawer.closeDrawer();
                        return true;
                    }

                })
                .build();

        // Added once here; rebuildDrawerItems never adds it again.
        mDrawer.addStickyFooterItem(new PrimaryDrawerItem().withName(R.string.drawer_settings)
                                                           .withIcon(R.drawable.ic_settings)
                                                           .withSelectable(false)
                                                           .withIdentifier(R.string.drawer_settings) );
        // Identifiers must be in place before the following setSelection looks up
        // drawer_all_records.
        rebuildDrawerItems();

        // all folders selected, filter is empty
        mDrawer.setSelection( R.string.drawer_all_records, false );

        // drawer indicator instead of back button
        showUp( false );
    }

    /**
     * With zero or one source the section is empty. With two or more, one item is added for each
     * of the three known sources present, always in the order incoming, outgoing, notes; e.g.
     * {CallIncoming, Note} yields two items.
     */
    private IDrawerItem[] buildSourcesMenuSection() {
        Set<Record.Source> sources = App.get().getRecords().getSources();
        IDrawerItem[] res;
        if( sources.size() < 2 )
            res = new IDrawerItem[0];
        else {
            List<IDrawerItem> menu = new ArrayList<IDrawerItem>();

            if( sources.contains(Record.Source.CallIncoming) )
                menu.add( new PrimaryDrawerItem().withIcon(R.drawable.ic_incoming_call_recording)
                        .withName(R.string.drawer_in_records).withIdentifier(R.string.drawer_in_records) );
            if( sources.contains(Record.Source.CallOutgoing) )
                menu.add( new PrimaryDrawerItem().withIcon(R.drawable.ic_outgoing_call_recording)
                        .withName(R.string.drawer_out_records).withIdentifier(R.string.drawer_out_records) );
            if( sources.contains(Record.Source.Note) )
                menu.add( new PrimaryDrawerItem().withIcon(R.drawable.ic_notes)
                        .withName(R.string.drawer_notes_records).withIdentifier(R.string.drawer_notes_records) );
            res = menu.toArray(new IDrawerItem[menu.size()]);
        }
        return res;
    }

    /**
     * Returns an empty section when there is no geo tag storage or no locality map. Otherwise the
     * tree is flattened depth first into one item list, each entry preceded by its parent.
     */
    private IDrawerItem[] buildLocationMenuSection() {
        IDrawerItem[] res = new IDrawerItem[0];
        GeoTagStorage gts = App.get().getGeoTags();
        if( gts == null )
            return res;

        Node<String, UUID> localityMap = gts.getLocalityMap();
        if( localityMap != null ) {
            // Reads mDrawer when getDrawer is called rather than when the item is built, so the
            // items can reach the drawer they are added to.
            final SecondaryExpandableDrawerItem.DrawerHolder drawer = new SecondaryExpandableDrawerItem.DrawerHolder() {
                @Override
                public Drawer getDrawer() {
                    return mDrawer;
                }
            };
            List<IDrawerItem> list = new ArrayList<>();

            // A local class so that one counter instance carries across the recursive calls,
            // giving each node a distinct identifier in visit order: first child 0x8001, its first
            // child 0x8002, and so on.
            class LocalityWalk {
                public int id = DRAWER_ITEM_CUSTOM;
                /**
                 * level starts at 1 for the top-level localities and grows by one per depth;
                 * parent is null at the top.
                 */
                public void append(Node<String, UUID> node, int level, SecondaryExpandableDrawerItem parent){
                    Set<Map.Entry<String, Node<String, UUID>>> children = node.getNodes();

                    List<SecondaryExpandableDrawerItem> lstParent = new ArrayList<>();
                    for (Map.Entry<String, Node<String, UUID>> p : children) {
                        // the key is the displayed name
                        Node<String, UUID> chNode = p.getValue();

                        SecondaryExpandableDrawerItem np = new SecondaryExpandableDrawerItem(drawer);
                        np.withName(p.getKey())
                          .withLevel(level)
                          .withTag(p)
                          .withIdentifier(++id);
                        // list collects every item flat for the drawer, while lstParent holds only
                        // this call's direct children.
                        list.add(np);

                        lstParent.add(np);
                        append( chNode, level + 1, np );
                    }
                    // Top-level items have no parent, so their lstParent is not attached anywhere.
                    if( parent != null )
                        parent.withChildren(lstParent);
                }
            }
            new LocalityWalk().append(localityMap, 1, null);

            // The divider is prepended only when at least one locality exists, so an empty tree
            // adds nothing to the drawer.
            if( !list.isEmpty() )
                list.add(0, new DividerDrawerItem().withTag(DRAWER_ITEM_CUSTOM));

            res = list.toArray(new IDrawerItem[list.size()]);
        }
        return res;
    }

    /**
     * Switches the toolbar between the drawer indicator and an up arrow; does nothing when there
     * is no action bar.
     */
    public void showUp(boolean up) {
        ActionBar abar = getSupportActionBar();
        if( abar != null ) {
            if( up ) {
                mDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(false);
                abar.setDisplayHomeAsUpEnabled(true);
            } else {
                abar.setDisplayHomeAsUpEnabled(false);
                mDrawer.getActionBarDrawerToggle().setDrawerIndicatorEnabled(true);
            }
        }
    }

    /**
     * Posts the new filter before showing the list; the list switch is skipped when the list is
     * already shown.
     */
    private void setGotoList(IFolder source) {
        setSource(source);
        showRecordingsListFragment(true);
    }

    @Override
    public void setSource(IFolder source) {
        // The event is posted even when the source is unchanged; a null source means all records.
        mSource = source;
        EventBus.getDefault().post(new ListFilterChanged(mSource));
    }

    @Override
    public void onBackPressed() {
        // An open drawer consumes back; navigation happens only once it is closed.
        if( mDrawer.isDrawerOpen() )
            mDrawer.closeDrawer();
        else
            navigateBack();
    }

    // always reports the back navigation as handled
    private boolean navigateBack() {
        // Recording takes the default back. Player first asks the fragment, and shows the list
        // only when onBack returns false. With the list or no fragment, the root fragment's onBack
        // is consulted only when the list is current, so a null mRootFragment is never
        // dereferenced. If not consumed, an active filter is cleared and All records reselected;
        // with no filter the default back runs.
        if (mFragment instanceof RecordingFragment)
            super.onBackPressed();
        else if (mFragment instanceof PlayerFragment) {
            if (!mFragment.onBack())
                showRecordingsListFragment(true);
        } else if(!(mFragment instanceof RecordsListFragment) || !mRootFragment.onBack() ) {
            if (mSource == null)
                super.onBackPressed();
            else {
                setSource(null);
                mDrawer.setSelection(R.string.drawer_all_records, false);
            }
        }
        return true;
    }

    /**
     * Without an account id the header is left empty. With one, the icon is the contact thumbnail
     * when the email maps to a contact that has an image, else the launcher icon; the name is set
     * only when the contact has one.
     */
    private void updateDrawerProfile() {
        mHeader.clear();
        Preferences prefs = new Preferences(this);
        String email = prefs.getAccountID();
        ProfileDrawerItem profile = new ProfileDrawerItem();
        if( email != null ) {
            profile.withEmail(email);

            Long contactId = Contacts.getContactIdByEmail(this, email);
            if (contactId == null)
                profile.withIcon(R.drawable.ic_launcher);
            else {
                Contacts.Contact details = Contacts.getDetails(this, contactId, Contacts.ImageType.thumb);
                if (details != null && details.image != null)
                    profile.withIcon(details.image);
                else
                    profile.withIcon(R.drawable.ic_launcher);

                if (details != null && details.name != null)
                    profile.withName(details.name);
            }

            mHeader.addProfiles(profile);
        }
    }

    /**
     * Does nothing when the list is already shown or the layout has no fragment_container. The
     * outgoing fragment gets onRemoved before it is replaced.
     */
    private void showRecordingsListFragment(boolean animated) {
        if(    !(mFragment instanceof RecordsListFragment)
            && findViewById(R.id.fragment_container) != null         ){

            // The drawer is usable on the list, and locked closed only while recording.
            mDrawer.getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            if( mRootFragment == null )
                mRootFragment = RecordsListFragment.newInstance();
            if( mFragment != null )
                mFragment.onRemoved();

            mFragment = mRootFragment;
            FragmentTransaction t = getFragmentManager().beginTransaction();
            if( animated )
                t.setCustomAnimations( android.R.animator.fade_in, R.animator.fragment_fade_out );
            t.replace(R.id.fragment_container, mFragment).commit();
        }
    }

    /**
     * Locks the drawer closed while recording. With a start point on Lollipop and later, the new
     * fragment gets the point truncated to ints and is added on top of the old one instead of
     * replacing it.
     */
    private void showRecordingFragment(PointF pt) {
        if( !(mFragment instanceof RecordingFragment) && findViewById( R.id.fragment_container ) != null ) {
            mDrawer.getDrawerLayout().setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
            if( mFragment != null )
                mFragment.onRemoved();

            FragmentManager fm = getFragmentManager();
            if( pt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                FragmentBase old = mFragment;

                mFragment = RecordingFragment.newInstance( (int)pt.x, (int)pt.y );
                fm.beginTransaction()
                  .add(R.id.fragment_container, mFragment)
                  .commit();

                // Forces the add to finish before the removal is queued, so the old fragment stays
                // beneath until the recording fragment is attached.
                fm.executePendingTransactions();

                fm.beginTransaction()
                  .remove(old)
                  .commit();
            } else {
                mFragment = RecordingFragment.newInstance();
                fm.beginTransaction()
                  .setCustomAnimations(R.animator.fragment_fade_in, android.R.animator.fade_out)
                  .replace(R.id.fragment_container, mFragment)
                  .commit();
            }
        }
    }

    /**
     * With a record and playback autostart enabled, the player service starts before the fragment
     * is created. A null record, as sent by syncFragment, opens the player without starting
     * anything.
     */
    private void showPlayerFragment(Record record, View v) {
        if( !(mFragment instanceof PlayerFragment) && findViewById( R.id.fragment_container ) != null ) {

            mDrawer.getDrawerLayout().setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
            if( mFragment != null )
                mFragment.onRemoved();

            Preferences prefs = new Preferences( this );
            if( record != null && prefs.getPlaybackAutostart() )
                PlayerService.play( this, record.getFile() );

            // Hands over the list's current text filter, or null when the list was never created.
            mFragment = PlayerFragment.newInstance(record, getSearchFilter());

            FragmentTransaction trans = getFragmentManager().beginTransaction();
            // The tapped view becomes a shared element only on Lollipop and later and only when a
            // view was given.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && v != null )
                trans.addSharedElement(v, getString(R.string.explorer_browse_transition_name_fragment));
            trans.setCustomAnimations(R.animator.fragment_fade_in, android.R.animator.fade_out);
            trans.replace(R.id.fragment_container, mFragment);

            trans.commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The record store is invalidated before syncFragment chooses the screen and before any
        // drawer rebuild reads its sources.
        App.get().getRecords().invalidate();

        syncFragment( false );
        updateDrawerProfile();

        // Registering after syncFragment means the bus events only arrive once the screen matches
        // the service state.
        EventBus.getDefault().register( this );
        mActive = true;

        Permissions.updatePreferences( getApplicationContext()) ;
    }

    @Override
    protected void onPause() {
        // Cleared first so fragment callbacks arriving during pause no longer swap fragments.
        mActive = false;

        super.onPause();
        EventBus.getDefault().unregister( this );
    }

    /**
     * Priority order: a running voice recording or a call recording with an active call shows the
     * recording screen, then a running player shows the player, otherwise the list. A player
     * fragment already shown stays even when no service runs.
     */
    private void syncFragment(boolean animated) {
        if(     VoiceRecordService.IsRunning(this)
            || (CallRecordService.IsRunning(this) && CallRecordService.isCallActive(this))
          )
            showRecordingFragment(null);
        else if( PlayerService.IsRunning(this) )
            showPlayerFragment(null, null);
        else if( mFragment == null || !(mFragment instanceof PlayerFragment) )
            showRecordingsListFragment( animated );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RecordingStarted event) {
        showRecordingFragment(event.animPos);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RecordingComplete event) {
        // A finished recording re-runs the same service check as resume, usually landing on the
        // list.
        syncFragment(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LocalityMapUpdated event) {
        refreshDrawer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RecordsListUpdated event) {
        refreshDrawer();
    }

    /**
     * Preserves the selection across a rebuild by identifier: getCurrentSelection yields the
     * identifier, and getPosition maps it to its new position, or -1 when that item is gone, e.g.
     * a removed locality, in which case All records is selected.
     */
    private void refreshDrawer() {
        int sel = mDrawer.getCurrentSelection();

        rebuildDrawerItems();

        sel = mDrawer.getPosition(sel);
        if( -1 != sel )
            mDrawer.setSelectionAtPosition( sel, false );
        else
            mDrawer.setSelection(R.string.drawer_all_records, false);
        // Scrolls so the restored selection is visible in the rebuilt list.
        mDrawer.getRecyclerView().scrollToPosition(mDrawer.getCurrentSelectedPosition());
    }

    private void rebuildDrawerItems() {
        // Clears and re-adds in a fixed order: All records, source items, then the divider and
        // localities.
        mDrawer.removeAllItems();
        mDrawer.addItems(
                new PrimaryDrawerItem().withIcon(R.drawable.ic_music_notes_black).withName(R.string.drawer_all_records).withIdentifier(R.string.drawer_all_records)
        );
        mDrawer.addItems(buildSourcesMenuSection());
        mDrawer.addItems(buildLocationMenuSection());
    }

    @Override
    public void onRecordingPicked(Record record, View v) {
        showPlayerFragment(record, v);
    }

    /**
     * Only Map.Entry tags, which LocalityWalk sets, build a geo filter; other tags do nothing, yet
     * the click handler still closes the drawer.
     */
    private void makeFilter(Object tag) {
        if( tag instanceof Map.Entry ) {
            @SuppressWarnings("unchecked")
            Map.Entry<String, Node<String, UUID>> p = (Map.Entry<String, Node<String, UUID>>)tag;
            Node<String, UUID> node = p.getValue();
            String name = p.getKey();

            IFolder src = Builder.makeGeoSource(node, name);
            setGotoList(src);
        }
    }

    @Override
    public IFolder getSource() {
        return mSource;
    }

    @Override
    public void onRecordingFinished() {
        // Ignored while paused; onResume's syncFragment then picks the screen instead.
        if( mActive )
            showRecordingsListFragment(true);
    }

    @Override
    public void onPlayerReqClose() {
        if( mActive )
            showRecordingsListFragment(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res;

        int id = item.getItemId();
        // The toolbar up arrow takes the same path as the hardware back, including closing an open
        // drawer first.
        if( android.R.id.home == id ) {
            onBackPressed();
            res = true;
        } else
            res = super.onOptionsItemSelected(item);

        return res;
    }

    private void showSettings() {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    private String getSearchFilter() {
        // Null when the list fragment was never created.
        return mRootFragment != null ? mRootFragment.getTextFilter() : null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The result is always handed to Permissions first; then request 1 starts voice recording
        // if recording is now allowed, and request 2 starts a folder import if contacts can be
        // read.
        Permissions.handleResult( this, permissions, grantResults );
        if( 1 == requestCode && Permissions.canRecord(this) )
            VoiceRecordService.start(this);
        else if( 2 == requestCode && Permissions.checkPermission( this, Manifest.permission.READ_CONTACTS ) )
            LongTaskService.startImport( this, LongTaskService.eTaskType.ImportFolder );
    }

}
