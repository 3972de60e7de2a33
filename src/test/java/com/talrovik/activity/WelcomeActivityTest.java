/*
 * Drives the welcome screen the way a new user does, then checks what the server stored and which
 * entries the screen refuses. Other tests reuse signUpForDemo to reach the demo. get reads a user
 * back from the server with the session that a sign-in stored in the account, so it only works
 * after some sign-in. toast waits for a given message; the validation test calls it after each
 * rejected tap.
 */
package com.talrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.activity.stub.DemoFindMatchActivity;
import com.talrovik.app.TalrovikApp;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class WelcomeActivityTest extends AppTest {

    /** From the welcome screen: a woman looking for men in Bern signs up for the demo; returns the screen it opens. */
    static Activity signUpForDemo() {
        Activity welcome = App.launch();
        welcome.findViewById(R.id.youFemale).performClick();
        welcome.findViewById(R.id.lookingMale).performClick();
        ((EditText) welcome.findViewById(R.id.welcomeCityEdit)).setText("Bern");
        welcome.findViewById(R.id.letsgo).performClick();
        return App.next();
    }

    /** What the server answers to a GET of the path, asked through the app with its session. */
    static JSONObject get(String path) {
        // The one-element array lets the anonymous callback hand the response back, because a
        // captured local cannot be assigned from inside it; Idle.until then waits until the slot
        // is filled.
        final Response[] answer = new Response[1];
        Request.getResource(path, new HashMap<String, Object>(), new RequestCallback() {
            public void onSuccess(Response response) {
                answer[0] = response;
            }

            public void onError(MobbError error) {
                // Any server error becomes a test failure that carries the path and the error
                // code.
                throw new AssertionError("GET " + path + ": " + error.getErrorCode());
            }
        });
        Idle.until(() -> answer[0] != null);
        return answer[0].getJsonResult();
    }

    @Test
    public void theDemoSignUpSavesTheSessionAndOpensTheDemo() throws Exception {
        assertTrue(signUpForDemo() instanceof DemoFindMatchActivity);
        // The typed city is looked up on the server before sign-up; only the start and the ending
        // query=Bern are checked.
        assertTrue(requests().stream().anyMatch(r -> r.startsWith("GET /api/v3/cities/") && r.endsWith("query=Bern")));
        assertTrue(server.requests.contains("POST /api/v4/demo_user/"));
        assertTrue(TalrovikApp.getAccount().isAuthorized());
        JSONObject me = get("v3/users/" + TalrovikApp.getAccount().getUserId() + "/").getJSONObject("user");
        assertEquals("Bern", me.getString("city_name"));
        // Traced from the taps in signUpForDemo: youFemale is stored as sex 2 and lookingMale as
        // looking_for 1.
        assertEquals(2, me.getInt("sex"));
        assertEquals(1, me.getInt("looking_for"));
    }

    @Test
    public void theChecksShowTheirMessages() {
        Activity welcome = App.launch();
        EditText city = (EditText) welcome.findViewById(R.id.welcomeCityEdit);
        // performClick runs the click listener even on a disabled button, so each tap below still
        // shows the message for the first missing field: city, then gender, then who the user
        // looks for.
        welcome.findViewById(R.id.letsgo).performClick();
        toast("Please enter your city");

        city.setText("Bern");
        assertFalse(welcome.findViewById(R.id.letsgo).isEnabled());
        welcome.findViewById(R.id.letsgo).performClick();
        toast("Please choose your gender");

        welcome.findViewById(R.id.youMale).performClick();
        assertFalse(welcome.findViewById(R.id.letsgo).isEnabled());
        welcome.findViewById(R.id.letsgo).performClick();
        toast("Please choose who you are looking for");

        welcome.findViewById(R.id.lookingBoth).performClick();
        city.setText("Atlantis");
        assertTrue(welcome.findViewById(R.id.letsgo).isEnabled());
        welcome.findViewById(R.id.letsgo).performClick();
        // Atlantis fills the field, so the button is enabled, but the city is rejected on the tap
        // and no demo user is created.
        toast("You entered an incorrect city");
        assertFalse(server.requests.contains("POST /api/v4/demo_user/"));
        assertFalse(welcome.isFinishing());
    }

    static void toast(String text) {
        // Only the latest toast is compared, so a message equal to the previous toast passes at
        // once.
        Idle.until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
