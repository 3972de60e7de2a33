package com.talrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.activity.MainActivity;
import com.talrovik.app.TalrovikApp;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.Start;

/** The answers to the user's secret wishes (WishesFragment in Main). */
@RunWith(RobolectricTestRunner.class)
public class WishesFragmentTest {

    /** What another seeded user's app did earlier: a call to the stand-in server under that user's session. */
    private static JSONObject call(StandInServer server, String method, String user, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "api/" + path
                + (path.contains("?") ? "&" : "?") + "session_id=s-" + user + "&token=t-" + user).openConnection();
        connection.setRequestMethod(method);
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void borisSeesClarasAnswerFirstAndKeepsTheListWhenOffline() throws Exception {
        StandInServer server = Start.serve();
        call(server, "POST", "boris", "v3/wish/?wish_id=1&instagram_id=1004");
        call(server, "POST", "boris", "v3/wish/?wish_id=2&instagram_id=1004");
        long second = call(server, "GET", "boris", "v3/answers/").getJSONArray("answers").getJSONObject(1).getLong("answer_id");
        call(server, "POST", "clara", "v3/answer/?answer_type=1&answer_id=" + second);

        App.signIn(3, "boris", 1003);
        Activity main = App.launch();
        main.findViewById(R.id.wishes_btn).performClick();
        ExpandableListView list = main.findViewById(R.id.expList);
        Idle.until(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertAnsweredFirst(list);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(TalrovikApp.USER_PREF_NAME, 0)
                .getString("answers", "").contains("Sure!"));

        // no server: the answers cached in preferences still show
        server.stop();
        Activity again = App.open(new Intent(main, MainActivity.class).putExtra("shouldOpenAnswers", true));
        assertAnsweredFirst(again.findViewById(R.id.expList));
    }

    private static void assertAnsweredFirst(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        TextView wish = adapter.getGroupView(0, false, null, list).findViewById(R.id.wishText);
        assertEquals("I think this one is hot:", wish.getText().toString());
        TextView answer = adapter.getChildView(0, 0, true, null, list).findViewById(R.id.answer);
        assertEquals("Sure!", answer.getText().toString());
        assertEquals(0, adapter.getChildrenCount(1));
    }
}
