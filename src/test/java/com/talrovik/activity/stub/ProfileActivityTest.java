package com.talrovik.activity.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.activity.BrowserActivity;
import com.talrovik.activity.PrivateChatActivity;
import com.talrovik.fragment.PopularFragmentTest;
import com.talrovik.fragment.ProfileFragment;
import com.talrovik.fragment.ProfileFragmentTest;
import com.talrovik.view.MySeekBar;
import com.talrovik.view.MySeekBar.MySeekState;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Another user's profile: ProfileFragment in PROFILE mode. */
public class ProfileActivityTest extends AppTest {

    @Before
    public void signIn() {
        App.signIn(2, "anna", 1002);
    }

    private boolean got(String request) {
        return ProfileFragmentTest.count(server, request) > 0;
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.title)).getText().toString();
    }

    /** Opens the profile as a tap on a user in the hotbook does. */
    private static Activity openFromHotbook(long userId, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("userName", name);
        intent.putExtra("from", "Your Fans");
        Activity profile = App.open(intent);
        ProfileFragmentTest.shows(profile, name);
        return profile;
    }

    @Test
    public void aProfileOpenedFromTheTop100LoadsAndTakesAVote() {
        ListView top100 = PopularFragmentTest.openTop100();
        PopularFragmentTest.row(top100, "Clara Wolf").findViewById(R.id.popularItemFooter).performClick();
        Activity profile = App.next();
        ProfileFragmentTest.shows(profile, "Clara Wolf");
        assertTrue(got("GET /api/v3/users/4/.*"));
        assertEquals("Munich, 22 Years", ((TextView) profile.findViewById(R.id.info)).getText().toString());
        assertEquals(profile.getString(R.string.have_a_spark), title(profile));

        ProfileFragmentTest.vote(profile, true);
        Idle.until(() -> got("POST /api/v3/horn/4/hot/.*"));
        assertEquals(profile.getString(R.string.spark), title(profile));
        assertEquals(MySeekState.HOTTED, ((MySeekBar) profile.findViewById(R.id.my_seek_bar)).getState());
        assertEquals("Clara Wolf", ((TextView) profile.findViewById(R.id.username)).getText().toString());
    }

    @Test
    public void aHotVoteOnAFanOpensTheChatOrGoesBackToIt() {
        Activity profile = openFromHotbook(3, "Boris Klein");
        ProfileFragmentTest.vote(profile, true);
        final Button state = (Button) profile.findViewById(R.id.state_ic);
        Idle.until(() -> state.getVisibility() == View.VISIBLE);
        assertEquals("Open chat", state.getText().toString());

        state.performClick();
        Activity chat = App.next();
        assertTrue(chat instanceof PrivateChatActivity);
        assertEquals(3, chat.getIntent().getLongExtra("companionId", 0));

        // opened from that chat (a tap on Boris' avatar), "Open chat" goes back to it
        Intent fromChat = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        fromChat.putExtra("userId", 3L);
        fromChat.putExtra("previousScreen", ProfileFragment.PreviousScreen.CHAT);
        Activity again = App.open(fromChat);
        ProfileFragmentTest.shows(again, "Boris Klein");
        Button chatButton = (Button) again.findViewById(R.id.state_ic);
        assertEquals("Open chat", chatButton.getText().toString());
        chatButton.performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void aHotVoteOnANonMemberOffersTheInvite() {
        Activity profile = openFromHotbook(7, "Felix Maier");
        ProfileFragmentTest.vote(profile, true);
        final Button state = (Button) profile.findViewById(R.id.state_ic);
        Idle.until(() -> state.getVisibility() == View.VISIBLE);
        assertEquals("Invite", state.getText().toString());

        state.performClick();
        Activity browser = App.next();
        assertTrue(browser instanceof BrowserActivity);
        assertEquals("7", browser.getIntent().getStringExtra("userId"));
    }
}
