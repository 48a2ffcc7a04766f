/*
 * A settings entry for the voice print that shows whether a print is stored or still being built.
 * Clicking it opens the voiceprint screen when none exists, or shows a dialog through UI.askUser
 * whose click handler clears the stored print. The print itself lives in the app-wide transcribe
 * state. The static running flag of the job task is checked before both the summary and the click.
 * While attached, the entry receives VoiceprintUpdated events from EventBus on the main thread,
 * redraws itself and re-notifies its dependents; it also observes the hosting activity's lifecycle
 * so that the subscription is dropped when the activity is destroyed.
 */
package com.pelvetor.recorder.model.preferences;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.util.AttributeSet;

import com.google.common.base.Strings;
import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.VoiceprintActivity;
import com.pelvetor.recorder.events.VoiceprintUpdated;
import com.pelvetor.recorder.transcribe.TranscribeState;
import com.pelvetor.recorder.transcribe.VoicePrintJobTask;
import com.pelvetor.recorder.utility.UI;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VoicePrintPreference extends Preference implements LifecycleObserver {

    public VoicePrintPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public CharSequence getSummary() {
        final Context c = getContext();
        // A running voiceprint job takes priority over the stored-print check, so the summary
        // reports it even when an older print is stored.
        if (VoicePrintJobTask.isRunning)
            return c.getString(R.string.summary_vp_running);
        boolean isVP = hasVP();
        return c.getString(isVP ? R.string.summary_vp_installed : R.string.summary_vp_notinstalled);
    }

    private TranscribeState getTranscribe() {
        return App.get().getTranscribe();
    }

    private boolean hasVP() {
        String vp = getTranscribe().getVoicePrint();

        // An empty string counts the same as having no voice print.
        return !Strings.isNullOrEmpty(vp);
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();
        // Registered here and unregistered in onPrepareForRemoval or when the screen's activity is
        // destroyed; the two must stay paired, or EventBus keeps holding this preference.
        EventBus.getDefault().register(this);
        // Only a context that is a LifecycleOwner gets the destroy hook; otherwise unregistering
        // rests on onPrepareForRemoval alone.
        if (getContext() instanceof LifecycleOwner)
            ((LifecycleOwner) getContext()).getLifecycle().addObserver(this);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    void onActivityDestroy() {
        EventBus.getDefault().unregister(this);
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VoiceprintUpdated e) {
        notifyChanged();
        // Besides redrawing the summary, dependents are told again whether to be disabled, using
        // this preference's current shouldDisableDependents result.
        notifyDependencyChange(shouldDisableDependents());
    }

    @Override
    protected void onPrepareForRemoval() {
        EventBus.getDefault().unregister(this);
        super.onPrepareForRemoval();
    }


    @Override
    protected void onClick() {
        // Clicks are ignored while a voiceprint job runs, matching the running summary.
        if (VoicePrintJobTask.isRunning)
            return;

        final Context c = getContext();
        boolean isVP = hasVP();

        if (!isVP) {
            c.startActivity(new Intent(c, VoiceprintActivity.class));
        } else {
            UI.askUser(c, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Passing null clears the print; notifyChanged then redraws the summary, which
                    // hasVP now reports as not installed.
                    getTranscribe().setVoicePrint(null);
                    notifyChanged();
                }
            }, R.string.voiceprint, android.R.drawable.ic_dialog_alert);

        }

    }

}
