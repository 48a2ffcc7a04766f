/*
 * Checks that a subscription stored in preferences reads back with its token, sku and auto-renew
 * flag until it is reset, and that a token stored without an sku counts as no subscription.
 */
package com.pelvetor.recorder.transcribe.subscription;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {

    @Test
    public void storedSubscriptionReadsBackUntilReset() {
        Context ctx = RuntimeEnvironment.getApplication();
        // A fresh application has nothing stored, so null is expected before the first store.
        assertNull(Subscription.getStored(ctx));

        new Subscription("token-1", "yearly", true).store(ctx);
        Subscription stored = Subscription.getStored(ctx);
        assertEquals("token-1", stored.token);
        assertEquals("yearly", stored.sku);
        assertTrue(stored.autoRenew);

        Subscription.resetStored(ctx);
        assertNull(Subscription.getStored(ctx));
    }

    @Test
    public void tokenWithoutSkuIsNoSubscription() {
        Context ctx = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the bare token is in the "iap" preferences before
        // getStored reads them.
        ctx.getSharedPreferences("iap", Context.MODE_PRIVATE).edit().putString("token", "t").commit();
        assertNull(Subscription.getStored(ctx));
    }
}
