package com.talrovik.view;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.TextView;

import com.sydaro.app.MobbApp;
import com.talrovik.App;
import com.talrovik.Idle;
import com.talrovik.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;
import standin.Start;

/** Answering a secret wish: the splash queued when the find-match profile carries the sender's wishes. */
@RunWith(RobolectricTestRunner.class)
public class WishSplashDialogTest {

    /** What another seeded user's app does: a call to the stand-in server under that user's session. */
    private static JSONObject call(StandInServer server, String method, String user, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "api/" + path
                + (path.contains("?") ? "&" : "?") + "session_id=s-" + user + "&token=t-" + user).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void claraAnswersBorisTwoWishesYesAndByBackNotSure() throws Exception {
        StandInServer server = Start.serve();
        call(server, "POST", "boris", "v3/wish/?wish_id=1&instagram_id=1004");
        call(server, "POST", "boris", "v3/wish/?wish_id=2&instagram_id=1004");
        App.signIn(4, "clara", 1004);
        RuntimeEnvironment.getApplication().getSharedPreferences(MobbApp.APP_PREF_NAME, 0).edit()
                .putBoolean("tutorial_shown", true).commit();
        App.launch();

        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof WishSplashDialog);
        Dialog first = ShadowDialog.getLatestDialog();
        assertEquals("@boris", text(first, R.id.username));
        assertEquals("Someone secretly wants to go on a date with you. Would you?", text(first, R.id.wish));
        assertEquals("Yes", text(first, R.id.yes));
        first.findViewById(R.id.yes).performClick();

        Idle.until(() -> ShadowDialog.getLatestDialog() != first);
        Dialog second = ShadowDialog.getLatestDialog();
        assertEquals("Someone thinks you are hot. Do you like them too?", text(second, R.id.wish));
        second.onBackPressed();

        Idle.until(() -> {
            JSONArray answers = call(server, "GET", "boris", "v3/answers/").getJSONArray("answers");
            return answers.getJSONObject(0).getString("answer_text").equals("Yes")
                    && answers.getJSONObject(1).getString("answer_text").equals("Maybe");
        });
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
