/*
 * Builds and refreshes an ongoing notification whose custom RemoteViews layout acts as recorder
 * controls: a start/pause image, a cancel button, and a confirm/undo pair behind a view switcher.
 * Each button fires a PendingIntent at the given service class with a "command" extra. The service
 * is expected to hand that intent to the static handleCommand, which turns it into a call on
 * INotificationOwner. The Notification.Builder is created lazily by createNotification and dropped
 * by removeNotification. With visibility None no builder is ever made, so every update does
 * nothing. mShowingDiscard and mProgress persist between rebuilds, so each fresh RemoteViews is
 * refilled from them and from the owner's isPaused.
 */
package com.pelvetor.recorder.views;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.RemoteViews;

import com.pelvetor.recorder.R;
import com.pelvetor.recorder.importing.ProgressTask;
import com.pelvetor.recorder.model.preferences.Preferences;

public class NotificationControls {
    private final INotificationOwner mListener;
    private final NotificationManager mNotificationManager;

    private final int mNotificationID;
    private final Class<? extends Activity> mMainActivityClass;
    private final Class<? extends Service> mIntentReceiver;
    private final Context mCtx;
    private final Preferences.NotificationVisibility mNotificationVisibility;
    private Notification.Builder mNotification;
    private boolean mShowingDiscard;
    private ProgressTask.Progress mProgress;

    /**
     * Returns true only for the four known commands. A missing extra or an unknown command returns
     * false and leaves the owner untouched. Note that CANCEL only asks for confirmation, while
     * CONFIRM_DISCARD is what calls stopProcess.
     */
    public static boolean handleCommand(Intent intent, INotificationOwner owner) {
        boolean result = false;
        String cmd = intent.getStringExtra("command");
        if (cmd != null) {
            switch (cmd) {
                case "CONFIRM_DISCARD":
                    owner.stopProcess();
                    result = true;
                    break;

                case "UNDO_DISCARD":
                    owner.hideConfirmDiscard();
                    result = true;
                    break;

                case "START":
                    owner.toggleProcess();
                    result = true;
                    break;

                case "CANCEL":
                    owner.showConfirmDiscard();
                    result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * Only stores its arguments; nothing is created or posted until an update or showNotification.
     * The visibility is fixed for the object's lifetime.
     */
    public NotificationControls(Context ctx, INotificationOwner listener, Class<? extends Activity> mainActivityClass, Class<? extends Service> intentReceiver, Preferences.NotificationVisibility visibility, int notificationID) {
        mCtx = ctx;
        mListener = listener;
        mNotificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationVisibility = visibility;
        mNotificationID = notificationID;
        mMainActivityClass = mainActivityClass;
        mIntentReceiver = intentReceiver;
    }

    public int getNotificationID() {
        return mNotificationID;
    }

    private boolean isPaused() {
        return mListener.isPaused();
    }

    public void hideConfirmDiscard() {
        // The flag is cleared even when no notification exists, so the next view built starts on
        // the normal child 0.
        mShowingDiscard = false;
        if (mNotification != null) {
            RemoteViews remoteViews = createRemoteViews();
            fillView(remoteViews);
            remoteViews.setInt(R.id.viewswitcher, "setDisplayedChild", 0);
            updateNotification(remoteViews);
        }
    }

    public void showConfirmDiscard() {
        // Unlike hideConfirmDiscard, the flag is set only when a builder already exists, so a call
        // made before any notification has no lasting effect.
        if (mNotification != null) {
            mShowingDiscard = true;
            RemoteViews remoteViews = createRemoteViews();
            fillView(remoteViews);
            remoteViews.setInt(R.id.viewswitcher, "setDisplayedChild", 1);
            updateNotification(remoteViews);
        }
    }

    public Notification showNotification() {
        // Builds a Notification without posting it through the manager. It returns null when
        // visibility is None.
        return (mNotification == null && !createNotification()) ? null : mNotification.build();
    }

    public void updateNotification(RemoteViews remoteViews) {
        if (mNotification != null || createNotification()) {
            // With null, fresh views are built and filled from the current state. Callers passing
            // their own views must already have filled them.
            if (remoteViews == null) {
                remoteViews = createRemoteViews();
                fillView(remoteViews);
            }
            mNotification.setContent(remoteViews);
            mNotificationManager.notify(getNotificationID(), mNotification.build());
        }
    }

    public void updateProgress(ProgressTask.Progress progress) {
        // The progress is stored only when a notification can exist; with visibility None it is
        // discarded.
        if (mNotification != null || createNotification()) {
            mProgress = progress;
            RemoteViews remoteViews = createRemoteViews();
            fillView(remoteViews);
            mNotification.setContent(remoteViews);
            mNotificationManager.notify(getNotificationID(), mNotification.build());
        }
    }

    public void fillView(RemoteViews remoteViews) {
        // Shows the start icon while the owner is paused and the pause icon otherwise.
        remoteViews.setImageViewResource(R.id.img, isPaused() ? R.drawable.notification_control_start : R.drawable.notification_control_pause);

        if (mProgress != null) {
            // The stage text replaces the caption that createRemoteViews wrote into the title.
            remoteViews.setTextViewText(R.id.title, mProgress.getStage(mCtx));
            // For example, pos 3 with total 10 gives "3/10". If either value is 0, the label is
            // blanked instead of showing "0/10".
            if (mProgress.pos == 0 || mProgress.total == 0)
                remoteViews.setTextViewText(R.id.label, "");
            else
                remoteViews.setTextViewText(R.id.label, mProgress.pos + "/" + mProgress.total);
        } else {
            remoteViews.setTextViewText(R.id.title, "");
            remoteViews.setTextViewText(R.id.label, "");
        }
        // Keeps every rebuilt view on the same switcher child as the stored flag: 1 for the
        // discard prompt, 0 for the normal controls.
        remoteViews.setInt(R.id.viewswitcher, "setDisplayedChild", mShowingDiscard ? 1 : 0);
    }

    private boolean createNotification() {
        // Each successful call replaces any previous builder. It returns false only for visibility
        // None.
        boolean result = false;
        if (!Preferences.NotificationVisibility.None.equals(mNotificationVisibility)) {
            Intent resultIntent = new Intent(mCtx, mMainActivityClass);
            // CLEAR_TOP with SINGLE_TOP lets a tap reuse an existing main activity at the top of
            // its task instead of stacking a new one.
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(mCtx, 0, resultIntent, 0);

            mNotification = new Notification.Builder(mCtx);
            // Ongoing and not auto-cancelled, so neither a swipe nor a tap on the body removes it.
            mNotification.setAutoCancel(false);
            mNotification.setOngoing(true);
            mNotification.setSmallIcon(R.drawable.notification);
            mNotification.setContentIntent(resultPendingIntent);

            // Lock-screen visibility only exists from Lollipop on. Preference values other than
            // Public and Secret keep the builder's default.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (Preferences.NotificationVisibility.Public.equals(mNotificationVisibility)) {
                    mNotification.setVisibility(Notification.VISIBILITY_PUBLIC);
                } else if (Preferences.NotificationVisibility.Secret.equals(mNotificationVisibility)) {
                    mNotification.setVisibility(Notification.VISIBILITY_SECRET);
                }
            }
            result = true;
        }
        return result;
    }

    private RemoteViews createRemoteViews() {
        // Each PendingIntent uses a different view id as its request code. Intents that differ
        // only in extras match each other, so a shared code would merge all four buttons into one
        // command.
        PendingIntent recPI = PendingIntent.getService(mCtx, R.id.img, new Intent(mCtx, mIntentReceiver).putExtra("command", "START"), 0);
        PendingIntent cncPI = PendingIntent.getService(mCtx, R.id.cancel, new Intent(mCtx, mIntentReceiver).putExtra("command", "CANCEL"), 0);
        PendingIntent disPI = PendingIntent.getService(mCtx, R.id.confirm, new Intent(mCtx, mIntentReceiver).putExtra("command", "CONFIRM_DISCARD"), 0);
        PendingIntent undPI = PendingIntent.getService(mCtx, R.id.undoconfirm, new Intent(mCtx, mIntentReceiver).putExtra("command", "UNDO_DISCARD"), 0);

        // A new RemoteViews is built on every update; callers then run fillView on it.
        RemoteViews remoteViews = new RemoteViews(mCtx.getPackageName(), R.layout.notification_rec);
        remoteViews.setTextViewText(R.id.title, mCtx.getString(R.string.recordercaption));
        remoteViews.setOnClickPendingIntent(R.id.img, recPI);
        remoteViews.setOnClickPendingIntent(R.id.cancel, cncPI);
        remoteViews.setOnClickPendingIntent(R.id.confirm, disPI);
        remoteViews.setOnClickPendingIntent(R.id.undoconfirm, undPI);
        return remoteViews;
    }

    /**
     * Cancels the posted notification and drops the builder, so the next update builds and posts a
     * fresh one.
     */
    public void removeNotification() {
        mNotificationManager.cancel(getNotificationID());
        mNotification = null;
    }

    /**
     * The owner performs the commands the notification buttons send, and reports the paused state
     * that fillView shows.
     */
    public interface INotificationOwner {
        void stopProcess();

        void showConfirmDiscard();

        void hideConfirmDiscard();

        void toggleProcess();

        boolean isPaused();
    }
}
