/*
 * Settings entry for connecting or disconnecting an Evernote account. When not connected, a click
 * opens the Evernote account picker; when connected, it asks the user to confirm and then ends the
 * provider's session. The Evernote provider is created only when the preference is first attached,
 * so until then isConnected is false. While attached it listens for EvernoteAccountChanged and
 * refreshes its summary and dependents. The listener is removed when the owning activity is
 * destroyed or the preference is removed.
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
import com.pelvetor.recorder.cloud.evernote.Evernote;
import com.pelvetor.recorder.events.EvernoteAccountChanged;
import com.pelvetor.recorder.utility.UI;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EvernoteAccountPreference extends Preference implements LifecycleObserver {

    /**
     * Null until attachment, which isConnected treats as logged out.
     */
    private Evernote mProvider;
    /**
     * Keeps EventBus registration and provider creation to once per attachment.
     */
    private boolean isAttached = false;

    public EvernoteAccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary() {
        Context ctx = getContext();
        return ctx == null ? null : ctx.getString(isConnected() ?
                R.string.select_account_connected : R.string.select_account);
    }

    /**
     * Reads the login state from the provider on every call, so the summary always reflects the
     * current session.
     */
    private boolean isConnected() {
        return mProvider != null && mProvider.isLoggedIn();
    }

    @Override
    protected void onClick() {
        Context context = getContext();

        if (!isConnected()) {
            PermissionsActivity.pickAccountEvernote(context);
        } else {
            // Logging out goes through the provider's session; the summary and dependents are
            // refreshed right after, without waiting for an event.
            UI.askUser(getContext(),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mProvider.getSession().logOut();
                            notifyChanged();
                            notifyDependencyChange(shouldDisableDependents());
                        }
                    },
                    R.string.logout,
                    android.R.drawable.ic_dialog_alert);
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
            // Needs the context, so it is built here rather than in the constructor.
            mProvider = new Evernote(getContext());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EvernoteAccountChanged event) {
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
        // Dependents are disabled while no Evernote session is active; with no context, nothing is
        // disabled.
        return null != ctx
                && ((!isConnected()) || super.shouldDisableDependents());
    }
}
