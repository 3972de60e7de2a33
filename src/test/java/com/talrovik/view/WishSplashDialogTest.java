/*
 * Runs the app end to end against Remote. Boris sends two wishes to the Instagram id that clara
 * then signs in with, and each wish appears after launch as its own WishSplashDialog, one after
 * the other. The test answers the first with Yes and dismisses the second with back. It then polls
 * boris's answers until the first reads Yes and the second Maybe, so a back press is expected to
 * record Maybe.
 */
package com.talrovik.view;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.sydaro.app.MobbApp;
import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Remote;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Answering a secret wish: the splash queued when the find-match profile carries the sender's wishes. */
public class WishSplashDialogTest extends AppTest {

    @Test
    public void claraAnswersBorisTwoWishesYesAndByBackNotSure() throws Exception {
        Remote.call("boris", "POST", "v3/wish/", "wish_id=1&instagram_id=1004");
        Remote.call("boris", "POST", "v3/wish/", "wish_id=2&instagram_id=1004");
        App.signIn(4, "clara", 1004);
        // Stores tutorial_shown as true in the preference file MobbApp names, before App.launch
        // reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(MobbApp.APP_PREF_NAME, 0).edit()
                .putBoolean("tutorial_shown", true).commit();
        App.launch();

        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof WishSplashDialog);
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("@boris", text(first, R.id.username));
        assertEquals("Someone secretly wants to go on a date with you. Would you?", text(first, R.id.wish));
        assertEquals("Yes", text(first, R.id.yes));
        first.findViewById(R.id.yes).performClick();

        // The second dialog is taken only once the latest dialog is no longer the first; reading
        // the wish text sooner would read the first dialog again.
        Idle.until(() -> ShadowDialog.getLatestDialog() != first);
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("Someone thinks you are hot. Do you like them too?", text(second, R.id.wish));
        second.onBackPressed();

        // Polls rather than reading once; index 0 is expected to hold the answer to wish 1 and
        // index 1 the answer to wish 2.
        Idle.until(() -> {
            JSONArray answers = new JSONObject(Remote.call("boris", "GET", "v3/answers/", null)).getJSONArray("answers");
            return answers.getJSONObject(0).getString("answer_text").equals("Yes")
                    && answers.getJSONObject(1).getString("answer_text").equals("Maybe");
        });
    }

    /**
     * The cast fails if the view with that id is not a TextView, and an id absent from the dialog
     * gives null and so a NullPointerException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
