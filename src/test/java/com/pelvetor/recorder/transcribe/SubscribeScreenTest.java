/*
 * Checks the app start and the subscribe screen without any billing. Re-running App.onCreate drops
 * the subscription stored just before it. On the screen, the disclaimer hides once OK is pressed,
 * the prices show, and pressing the monthly plan neither stores a subscription nor opens anything.
 * The rate button opens the store page for this package. A second screen shows that dismissing the
 * disclaimer is remembered between activity instances.
 */
package com.pelvetor.recorder.transcribe;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvetor.recorder.App;
import com.pelvetor.recorder.R;
import com.pelvetor.recorder.activities.SubscribeActivity;
import com.pelvetor.recorder.transcribe.subscription.Subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SubscribeScreenTest {

    /**
     * Reads the current text of the TextView with the given id as a plain string.
     */
    private static String text(SubscribeActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startDropsAnUnconfirmedSubscriptionAndTheScreenOffersPlansThatCannotBeBought() {
        App app = App.get();
        new Subscription("token-1", "monthly", true).store(app);
        // Runs the app start-up again, and that is where the stored subscription is dropped.
        app.onCreate();
        assertNull(Subscription.getStored(app));

        ActivityController<SubscribeActivity> screen = Robolectric.buildActivity(SubscribeActivity.class).setup();
        SubscribeActivity a = screen.get();
        View disclaimer = a.findViewById(R.id.vDisclaimer);
        assertEquals(View.VISIBLE, disclaimer.getVisibility());
        a.findViewById(R.id.btOk).performClick();
        assertEquals(View.GONE, disclaimer.getVisibility());
        assertEquals("$1.99", text(a, R.id.tvMonthlyPrice));
        assertEquals("$19.99", text(a, R.id.tvYearlyPrice));

        Button monthly = (Button) a.findViewById(R.id.btMonthly);
        assertEquals(app.getString(R.string.androidlicensing_subscribe), monthly.getText().toString());
        assertTrue(monthly.isEnabled());
        // Although the button is enabled, the click must leave no stored subscription and start no
        // activity, as the next asserts check.
        monthly.performClick();
        assertNull(Subscription.getStored(app));
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals(app.getString(R.string.androidlicensing_subscribe), text(a, R.id.btYearly));

        a.findViewById(R.id.btRate).performClick();
        // The rate button starts exactly one activity, an ACTION_VIEW on the market URI built from
        // the package name.
        Intent rate = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + app.getPackageName(), rate.getDataString());
        screen.pause().stop().destroy();
        // A fresh screen must not show the disclaimer again, because the OK pressed above is kept
        // across instances.
        screen = Robolectric.buildActivity(SubscribeActivity.class).setup();
        assertEquals(View.GONE, screen.get().findViewById(R.id.vDisclaimer).getVisibility());
        screen.pause().stop().destroy();
    }
}
