/*
 * Tests buying a subscription from the Level up screen that the locked-fans dialog opens. The
 * @Before signs in, taps the likes tab, waits for the level-up dialog and opens the subscribe
 * screen with its month and year options. When no test purchase is set on IabHelper, the purchase
 * ends unpaid; when one is set, the app turns pro and reports the purchase to the server.
 */
package com.talrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.billing.IabHelper;
import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.app.TalrovikApp;

import org.junit.Before;
import org.junit.Test;

/** The subscription: Hotbook's locked fans → "level up" → SubscribeActivity, with the billing stand-in. */
public class SubscribeActivityTest extends AppTest {
    private Activity main;
    private Activity subscribe;

    @Before
    public void annaOpensLevelUpFromHerLockedFans() {
        App.signIn(2, "anna", 1002);
        main = App.launch();
        main.findViewById(R.id.likes_btn).performClick();
        Idle.until(() -> main.findViewById(R.id.levelUpDialog).getVisibility() == View.VISIBLE);
        main.findViewById(R.id.subscribe_button).performClick();
        subscribe = App.next();
        assertEquals("Level up", ((TextView) subscribe.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, subscribe.findViewById(R.id.month_subscription).getVisibility());
        assertEquals(View.VISIBLE, subscribe.findViewById(R.id.year_subscription).getVisibility());
    }

    @Test
    public void buyingEndsUnpaidAndTheAppStaysFree() {
        // No test purchase is set, so the billing flow ends unpaid, yet the screen still finishes.
        subscribe.findViewById(R.id.month_subscription).performClick();
        Idle.until(subscribe::isFinishing);
        assertFalse(TalrovikApp.isProVersion);
        // The locked-fans dialog stays on main, and no purchase event is posted.
        assertEquals(View.VISIBLE, main.findViewById(R.id.levelUpDialog).getVisibility());
        assertFalse(requests().stream().anyMatch(r -> r.startsWith("POST /api/v4/event/purchase/")));
    }

    @Test
    public void aPaidPurchaseMakesTheAppProAndIsReported() {
        // The SKU set here must match the option tapped below for the purchase to come back paid.
        IabHelper.setTestPurchase(TalrovikApp.SKU_YEAR_SUBSCRIPTION);
        subscribe.findViewById(R.id.year_subscription).performClick();
        Idle.until(subscribe::isFinishing);
        assertTrue(TalrovikApp.isProVersion);
        // The purchase report is sent asynchronously, so the request log is polled for it.
        Idle.until(() -> requests().stream().anyMatch(r -> r.startsWith("POST /api/v4/event/purchase/")));
    }
}
