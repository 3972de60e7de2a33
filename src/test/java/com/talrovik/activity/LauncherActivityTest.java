/*
 * Checks which screen the launcher opens for the stored session: none, a complete profile, an
 * age-zero profile, a demo session, a session the server refuses, and a failed profile fetch. Each
 * test sets up the session through App or another test's helper, launches, and asserts on the
 * activity returned and on the request log.
 */
package com.talrovik.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.activity.stub.DemoFindMatchActivity;
import com.talrovik.app.TalrovikApp;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LauncherActivityTest extends AppTest {

    @Test
    public void withNoSessionTheLauncherOpensWelcome() {
        assertTrue(App.launch() instanceof WelcomeActivity);
    }

    @Test
    public void aCompleteProfileOpensMain() {
        App.signIn(2, "anna", 1002);
        assertTrue(App.launch() instanceof MainActivity);
        // The launcher fetches the profile with the session's id and token; the exact query is
        // asserted.
        assertTrue(server.requests.contains("GET /api/v3/users/2/?session_id=s-anna&token=t-anna"));
    }

    @Test
    public void aProfileOfAgeZeroOpensTheWizard() {
        // a new Instagram account signs in and leaves the wizard unfinished
        Browser.signIn((AuthActivity) App.open(new Intent(RuntimeEnvironment.getApplication(), AuthActivity.class)), "&instagram_id=4242");
        // App.next takes the activity the sign-in opened and leaves it unfinished, so the next
        // launch must route to the wizard.
        App.next();
        assertTrue(App.launch() instanceof WizardActivity);
    }

    @Test
    public void aDemoSessionOpensTheDemo() {
        WelcomeActivityTest.signUpForDemo();
        assertTrue(App.launch() instanceof DemoFindMatchActivity);
    }

    @Test
    public void aSessionTheServerRefusesReloginsToWelcome() {
        App.signIn(2, "gone", 1002);
        assertTrue(App.launch() instanceof WelcomeActivity);
        assertTrue(server.requests.contains("GET /api/v3/users/2/?session_id=s-gone&token=t-gone"));
        // A refused session is cleared, not only redirected away from.
        assertFalse(TalrovikApp.getAccount().isAuthorized());
    }

    @Test
    public void aProfileRequestThatFailsSaysSo() {
        App.signIn(2, "anna", 1002);
        server.stop(); // no connection
        App.open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        // The failed fetch surfaces as a generic error toast.
        WelcomeActivityTest.toast("Some error. Please try again.");
    }
}
