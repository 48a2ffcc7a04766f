/*
 * Settings entry that shows the chosen account and opens the account picker when clicked. Its
 * summary, and whether dependent settings are disabled, both come from the stored account ID, read
 * fresh on each call. While attached it listens on the EventBus for AccountChanged and refreshes
 * itself. The registration is undone when the owning activity is destroyed or the preference is
 * removed.
 */
package com.pelvetor.recorder.model.preferences;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.PermissionsActivity;
import com.pelvetor.recorder.events.AccountChanged;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AccountPreference extends Preference implements LifecycleObserver {

    /**
     * Guards against registering with the EventBus more than once per attachment.
     */
    private boolean isAttached = false;

    public AccountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * With no account stored it shows the select-account prompt; it returns null when there is no
     * context.
     */
    @Override
    public CharSequence getSummary() {
        Context ctx = getContext();
        String name = null;
        if (null != ctx) {
            name = getAccName(ctx);
            if (name == null) {
                name = ctx.getString(R.string.select_account);
            }
        }
        return name;
    }

    private static String getAccName(Context ctx) {
        return new Preferences(ctx).getAccountID();
    }

    @Override
    protected void onClick() {
        PermissionsActivity.pickAccount(getContext());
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
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountChanged event) {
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
        // Dependents are disabled while no account is chosen; without a context nothing is
        // disabled.
        return null != ctx && ((null == getAccName(ctx)) || super.shouldDisableDependents());
    }
}
