/*
 * Settings entry for connecting or disconnecting a Dropbox account. When not connected, a click
 * starts account picking; when connected, it asks for confirmation and logs out. The Dropbox
 * provider is created only on first attachment, so before that the entry reads as disconnected.
 * While attached it listens for DropboxAccountChanged and refreshes its summary and dependents. It
 * unregisters when the activity is destroyed or the preference is removed.
 */
package com.pelvetor.recorder.model.preferences;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.PermissionsActivity;
import com.pelvetor.recorder.cloud.dropbox.Dropbox;
import com.pelvetor.recorder.events.DropboxAccountChanged;
import com.pelvetor.recorder.utility.UI;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DropboxAccountPreference extends Preference implements LifecycleObserver {

    /**
     * Null until the preference is first attached.
     */
    private Dropbox mProvider;
    /**
     * Guards against registering with the EventBus twice and against recreating the provider.
     */
    private boolean isAttached = false;

    public DropboxAccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        Context ctx = getContext();
        return ctx == null ? null : ctx.getString(isConnected() ? R.string.select_account_connected : R.string.select_account);
    }

    /**
     * Asks the provider on each call instead of caching the state; false while no provider exists.
     */
    private boolean isConnected() {
        return mProvider != null && mProvider.isLoggedIn();
    }

    @Override
    protected void onClick() {
        Context context = getContext();
        if (!isConnected()) {
            PermissionsActivity.pickAccountDropbox(context);
        } else {
            // Logs out only after the user confirms, then refreshes right away instead of waiting
            // for an event.
            UI.askUser(getContext(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mProvider.logout();
                    notifyChanged();
                    notifyDependencyChange(shouldDisableDependents());
                }
            }, R.string.logout, android.R.drawable.ic_dialog_alert);
        }
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        if (!isAttached) {
            isAttached = true;
            EventBus.getDefault().register(this);
            // The screen's activity unregisters it again when it is destroyed.
            if (getContext() instanceof LifecycleOwner)
                ((LifecycleOwner) getContext()).getLifecycle().addObserver(this);
            // Created inside the isAttached guard, so once per attachment.
            mProvider = new Dropbox(getContext());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DropboxAccountChanged event) {
        notifyChanged();
        notifyDependencyChange(shouldDisableDependents());
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onActivityDestroy() {
        EventBus.getDefault().unregister(this);
        isAttached = false;
    }

    @Override
    protected void onPrepareForRemoval() {
        EventBus.getDefault().unregister(this);
        super.onPrepareForRemoval();
        isAttached = false;
    }

    @Override
    public boolean shouldDisableDependents() {
        Context ctx = getContext();
        // Disabled while logged out; with no context nothing is disabled.
        return null != ctx && ((!isConnected()) || super.shouldDisableDependents());
    }
}
