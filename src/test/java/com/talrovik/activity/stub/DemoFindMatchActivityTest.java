/*
 * Runs the demo voting that a new user reaches from the welcome screen before signing up, and the
 * demo's ways into sign-up. openDemo stops at the first profile, Anna Berg. got checks the
 * recorded requests against a pattern through ProfileFragmentTest.count. The vote test counts five
 * votes up to the join dialog, and the navbar test taps both buttons on one demo screen.
 */
package com.talrovik.activity.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.activity.AuthActivity;
import com.talrovik.activity.WelcomeActivity;
import com.talrovik.activity.WizardActivity;
import com.talrovik.fragment.ProfileFragmentTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Demo find match: a new user tries the voting before signing up (ProfileFragment in DEMO mode). */
public class DemoFindMatchActivityTest extends AppTest {

    /** A new user, a man looking for men and women in Berlin, taps "Let's go" on the welcome screen. */
    private Activity openDemo() {
        Activity welcome = App.launch();
        assertTrue(welcome instanceof WelcomeActivity);
        welcome.findViewById(R.id.youMale).performClick();
        welcome.findViewById(R.id.lookingBoth).performClick();
        ((TextView) welcome.findViewById(R.id.welcomeCityEdit)).setText("Berlin");
        welcome.findViewById(R.id.letsgo).performClick();
        Activity demo = App.next();
        assertTrue(demo instanceof DemoFindMatchActivity);
        ProfileFragmentTest.shows(demo, "Anna Berg");
        return demo;
    }

    private boolean got(String request) {
        return ProfileFragmentTest.count(server, request) > 0;
    }

    @Test
    public void fiveVotesAskToJoinAndJoiningOpensTheDemoWizard() {
        Activity demo = openDemo();
        String[] next = {"Boris Klein", "Clara Wolf", "Dmitri Orlov", "Eva Lind"};
        for (int i = 0; i < next.length; i++) {
            // Even i votes hot and odd i votes not, so Anna (2) gets a hot vote and Boris (3) a
            // not vote, as asserted below.
            ProfileFragmentTest.vote(demo, i % 2 == 0);
            ProfileFragmentTest.shows(demo, next[i]);
        }
        assertTrue(got("POST /api/v3/horn/2/hot/.*"));
        assertTrue(got("POST /api/v3/horn/3/not/.*"));
        final Dialog before = ShadowDialog.getLatestDialog();
        // Four votes must not yet bring up the join dialog; the latest dialog may be absent or one
        // without joinTitle.
        assertTrue(before == null || before.findViewById(R.id.joinTitle) == null);

        ProfileFragmentTest.vote(demo, true);
        // The wait looks for a dialog other than the one seen before, so an older dialog cannot
        // satisfy it.
        Idle.until(() -> ShadowDialog.getLatestDialog() != before);
        Dialog joinUs = ShadowDialog.getLatestDialog();
        assertTrue(joinUs.isShowing());
        // Trace: the hot votes at i = 0 and i = 2, plus this fifth one, make 3.
        assertEquals("You liked 3 boys/girls", ((TextView) joinUs.findViewById(R.id.joinTitle)).getText().toString());
        ProfileFragmentTest.shows(demo, "Felix Maier");

        joinUs.findViewById(R.id.joinYes).performClick();
        Activity wizard = App.next();
        assertTrue(wizard instanceof WizardActivity);
        // The isDemo extra tells the wizard it was opened from the demo.
        assertTrue(wizard.getIntent().getBooleanExtra("isDemo", false));
        Idle.until(() -> got("POST /api/v4/event/join_us/.*"));
    }

    @Test
    public void theNavbarJoinsUsOrLogsIn() {
        Activity demo = openDemo();
        demo.findViewById(R.id.joinUsButton).performClick();
        assertTrue(App.next() instanceof WizardActivity);
        Idle.until(() -> got("POST /api/v4/event/join_us/.*"));

        // The demo screen is still usable here after the wizard opened over it.
        demo.findViewById(R.id.loginButton).performClick();
        Activity auth = App.next();
        assertTrue(auth instanceof AuthActivity);
        assertTrue(auth.getIntent().getBooleanExtra("isReloginFromDemo", false));
    }
}
