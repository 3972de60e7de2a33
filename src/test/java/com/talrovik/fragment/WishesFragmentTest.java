/*
 * Sets up, through the server, two wishes from Boris for Instagram id 1004 and Clara's answer to
 * the second one. It then checks Boris's wishes screen in Main. assertAnsweredFirst expects two
 * groups with the answered wish first even though it was posted second. It also expects one child
 * holding the answer and none under the other wish. The check is repeated in a new Main with the
 * server stopped, where the answers kept in user preferences are all there is to show.
 */
package com.talrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Remote;
import com.talrovik.activity.MainActivity;
import com.talrovik.app.TalrovikApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The answers to the user's secret wishes (WishesFragment in Main). */
public class WishesFragmentTest extends AppTest {

    @Test
    public void borisSeesClarasAnswerFirstAndKeepsTheListWhenOffline() throws Exception {
        Remote.call("boris", "POST", "v3/wish/", "wish_id=1&instagram_id=1004");
        Remote.call("boris", "POST", "v3/wish/", "wish_id=2&instagram_id=1004");
        // Index 1 is the second answer in the server's list; Clara answers it with answer_type=1.
        long second = new JSONObject(Remote.call("boris", "GET", "v3/answers/", null)).getJSONArray("answers").getJSONObject(1).getLong("answer_id");
        Remote.call("clara", "POST", "v3/answer/", "answer_type=1&answer_id=" + second);

        App.signIn(3, "boris", 1003);
        Activity main = App.launch();
        main.findViewById(R.id.wishes_btn).performClick();
        ExpandableListView list = main.findViewById(R.id.expList);
        // Waits for both groups before any assertion reads them.
        Idle.until(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        assertAnsweredFirst(list);
        // The answer text is already stored in the answers preference, which the offline check
        // below relies on.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences(TalrovikApp.USER_PREF_NAME, 0)
                .getString("answers", "").contains("Sure!"));

        // no server: the answers cached in preferences still show
        server.stop();
        // shouldOpenAnswers opens the new Main straight on the answers, and the check runs with no
        // wait.
        Activity again = App.open(new Intent(main, MainActivity.class).putExtra("shouldOpenAnswers", true));
        assertAnsweredFirst(again.findViewById(R.id.expList));
    }

    private static void assertAnsweredFirst(ExpandableListView list) {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        assertEquals(2, adapter.getGroupCount());
        // A null convertView makes the adapter build a fresh group view.
        TextView wish = adapter.getGroupView(0, false, null, list).findViewById(R.id.wishText);
        assertEquals("I think this one is hot:", wish.getText().toString());
        TextView answer = adapter.getChildView(0, 0, true, null, list).findViewById(R.id.answer);
        assertEquals("Sure!", answer.getText().toString());
        // The unanswered wish has no children.
        assertEquals(0, adapter.getChildrenCount(1));
    }
}
