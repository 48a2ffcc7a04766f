/*
 * Checks that NotificationControls keeps the discard prompt on screen while progress updates keep
 * arriving. Each check renders the posted notification's RemoteViews into a real view and reads
 * which child of its ViewFlipper is shown. Child 1 must stay shown after a tick while the prompt
 * is up, and child 0 must return after hiding the prompt and one more tick.
 */
package com.pelvetor.recorder.views;

import android.app.NotificationManager;
import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ViewFlipper;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.importing.LongTaskService;
import com.pelvetor.recorder.importing.ProgressTask;
import com.pelvetor.recorder.model.preferences.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationControlsTest {
    private final App app = App.get();

    private int shownChild() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification's content view is applied into a FrameLayout so that the flipper's
        // displayed child can be read.
        return ((ViewFlipper) shadowOf(nm).getNotification(7).contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.viewswitcher)).getDisplayedChild();
    }

    @Test
    public void discardPromptStaysThroughProgressTicks() {
        // The owner's callbacks do nothing, and isPaused is fixed at true. Only the controls' own
        // view state is under test.
        NotificationControls c = new NotificationControls(app, new NotificationControls.INotificationOwner() {
            public void stopProcess() { }
            public void showConfirmDiscard() { }
            public void hideConfirmDiscard() { }
            public void toggleProcess() { }
            public boolean isPaused() { return true; }
        }, MainActivity.class, LongTaskService.class, Preferences.NotificationVisibility.Public, 7);
        c.updateProgress(new ProgressTask.Progress(1, 10, "Import"));
        c.showConfirmDiscard();
        c.updateProgress(new ProgressTask.Progress(2, 10, "Import"));
        // The prompt must survive the second progress tick rather than be reset to the progress
        // view.
        assertEquals(1, shownChild());
        c.hideConfirmDiscard();
        c.updateProgress(new ProgressTask.Progress(3, 10, "Import"));
        // After the prompt is hidden, the next tick shows child 0 again.
        assertEquals(0, shownChild());
    }
}
