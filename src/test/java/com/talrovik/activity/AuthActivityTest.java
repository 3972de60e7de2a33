/*
 * Tests the Instagram sign-in through AuthActivity from three entry points: the welcome login, the
 * demo's login button, and the wizard's looks step of a demo user. Each test completes the sign-in
 * with Browser.signIn using anna's Instagram id. It then checks the screen that follows and what
 * was stored or refused.
 */
package com.talrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.sydaro.app.MobbApp;
import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.app.TalrovikApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AuthActivityTest extends AppTest {

    @Test
    public void theLoginFromWelcomeStoresTheSessionAndOpensMain() {
        App.launch().findViewById(R.id.login).performClick();
        // instagram_id=1002 signs in the seeded account anna, whose backend user id is 2.
        Browser.signIn((AuthActivity) App.next(), "&instagram_id=1002");
        assertTrue(App.next() instanceof MainActivity);
        SharedPreferences session = RuntimeEnvironment.getApplication().getSharedPreferences(MobbApp.USER_PREF_NAME, Context.MODE_PRIVATE);
        // The stored values are the session, token and Instagram access token the server issues
        // for anna.
        assertEquals("ig-anna", session.getString("access_token", null));
        assertEquals("s-anna", session.getString("session_id", null));
        assertEquals("t-anna", session.getString("token", null));
        assertEquals(1002, session.getInt("instagram_id", 0));
        assertEquals(2, session.getLong("userId", 0));
        assertEquals("Anna Berg", TalrovikApp.getAccount().getFullName());
        // The first profile request already carries the stored session and token.
        assertTrue(server.requests.contains("GET /api/v3/users/2/?session_id=s-anna&token=t-anna"));
    }

    @Test
    public void theLoginFromTheDemoClosesTheDemoScreens() {
        Activity demo = WelcomeActivityTest.signUpForDemo();
        demo.findViewById(R.id.loginButton).performClick();
        Browser.signIn((AuthActivity) App.next(), "&instagram_id=1002");
        // The demo screen finishes asynchronously, so the test waits for it instead of asserting
        // at once.
        Idle.until(demo::isFinishing);
        assertTrue(App.next() instanceof MainActivity);
        assertEquals(2, (long) TalrovikApp.getAccount().getUserId());
    }

    @Test
    public void anErrorPageShowsItsErrorAndAnAccountInUseRelogins() {
        // a demo user adds looks in the wizard and signs in with an Instagram account that is already a member
        WelcomeActivityTest.signUpForDemo().findViewById(R.id.joinUsButton).performClick();
        App.next().findViewById(R.id.looksLayout).performClick();
        AuthActivity auth = (AuthActivity) App.next();
        Browser.signIn(auth, "&instagram_id=1002");
        WelcomeActivityTest.toast("This Instagram account is already in use");
        // The sign-in screen closes and the app returns to welcome, leaving the demo account
        // unauthorized.
        assertTrue(auth.isFinishing());
        assertTrue(App.next() instanceof WelcomeActivity);
        assertFalse(TalrovikApp.getAccount().isAuthorized());
    }
}
