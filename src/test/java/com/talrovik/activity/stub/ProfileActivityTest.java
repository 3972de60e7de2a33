/*
 * Tests another user's profile screen: how it is opened, and how a hot or not vote changes its
 * title, its buttons and the horn seek bar. Every test runs signed in as anna, user 2.
 * openFromHotbook opens a profile the way the fans list does and waits for the name. The last test
 * drives the seek bar with synthetic touches through touch, which draws after each event.
 */
package com.talrovik.activity.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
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
        // Runs before each test, so every profile is seen by anna with her session.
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
        // Waits until the name is shown, so callers only continue once the profile has loaded.
        ProfileFragmentTest.shows(profile, name);
        return profile;
    }

    @Test
    public void aProfileOpenedFromTheTop100LoadsAndTakesAVote() {
        ListView top100 = PopularFragmentTest.openTop100();
        PopularFragmentTest.row(top100, "Clara Wolf").findViewById(R.id.popularItemFooter).performClick();
        Activity profile = App.next();
        ProfileFragmentTest.shows(profile, "Clara Wolf");
        // The row's footer opens user 4, whom the screen fetches before showing.
        assertTrue(got("GET /api/v3/users/4/.*"));
        assertEquals("Munich, 22 Years", ((TextView) profile.findViewById(R.id.info)).getText().toString());
        // Before a vote the title offers have_a_spark; after the hot vote it turns to spark and
        // the horn locks in HOTTED.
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
        // The state button appears only after the vote. For Boris, a fan, it reads Open chat and
        // opens a chat with companionId 3.
        Idle.until(() -> state.getVisibility() == View.VISIBLE);
        assertEquals("Open chat", state.getText().toString());

        state.performClick();
        Activity chat = App.next();
        assertTrue(chat instanceof PrivateChatActivity);
        assertEquals(3, chat.getIntent().getLongExtra("companionId", 0));

        // opened from that chat (a tap on Boris' avatar), "Open chat" goes back to it
        Intent fromChat = new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class);
        // A long, matching what openFromHotbook puts, since getLongExtra returns its default for
        // an extra of another type.
        fromChat.putExtra("userId", 3L);
        fromChat.putExtra("previousScreen", ProfileFragment.PreviousScreen.CHAT);
        Activity again = App.open(fromChat);
        ProfileFragmentTest.shows(again, "Boris Klein");
        Button chatButton = (Button) again.findViewById(R.id.state_ic);
        assertEquals("Open chat", chatButton.getText().toString());
        chatButton.performClick();
        // With previousScreen CHAT, the button finishes the profile instead of starting another
        // chat.
        assertTrue(again.isFinishing());
    }

    @Test
    public void aHotVoteOnANonMemberOffersTheInvite() {
        Activity profile = openFromHotbook(7, "Felix Maier");
        ProfileFragmentTest.vote(profile, true);
        final Button state = (Button) profile.findViewById(R.id.state_ic);
        Idle.until(() -> state.getVisibility() == View.VISIBLE);
        // Felix, user 7, gets Invite instead, which opens BrowserActivity with the id as a string.
        assertEquals("Invite", state.getText().toString());

        state.performClick();
        Activity browser = App.next();
        assertTrue(browser instanceof BrowserActivity);
        assertEquals("7", browser.getIntent().getStringExtra("userId"));
    }

    @Test
    public void afterANotVoteTheThumbShowsWhileDraggedTowardsHot() {
        Activity profile = openFromHotbook(3, "Boris Klein");
        ProfileFragmentTest.vote(profile, false);
        // Settles so that the not vote has been applied before the horn is measured and drawn.
        Idle.settle();
        MySeekBar horn = (MySeekBar) profile.findViewById(R.id.my_seek_bar);
        // An off-screen canvas the size of the horn, which receives a drawing after each touch.
        Canvas frame = new Canvas(Bitmap.createBitmap(horn.getWidth(), horn.getHeight(), Bitmap.Config.ARGB_8888));
        horn.draw(frame);
        // she drags the locked thumb a little to the left and lets go: NOT holds
        float x = horn.getThumb().getBounds().centerX() - horn.getThumbOffset();
        // First drag: six 2-pixel steps to the left, ending 12 pixels left of x; after release the
        // state stays NOTTED.
        touch(horn, frame, MotionEvent.ACTION_DOWN, x);
        for (int i = 1; i <= 6; i++) {
            touch(horn, frame, MotionEvent.ACTION_MOVE, x - 2 * i);
        }
        touch(horn, frame, MotionEvent.ACTION_UP, x - 12);
        assertEquals(MySeekState.NOTTED, horn.getState());
        // then she drags it to the right, past NOT: the thumb shows while she holds it and once she lets go
        touch(horn, frame, MotionEvent.ACTION_DOWN, x);
        // Second drag: twelve 2-pixel steps to the right, 24 pixels past x. This moves the state
        // to HOT_OVER_NOT, and the thumb stays fully opaque, alpha 255, both while held and after
        // release.
        for (int i = 1; i <= 12; i++) {
            touch(horn, frame, MotionEvent.ACTION_MOVE, x + 2 * i);
        }
        assertEquals(MySeekState.HOT_OVER_NOT, horn.getState());
        assertEquals(255, horn.getThumb().getAlpha());
        touch(horn, frame, MotionEvent.ACTION_UP, x + 24);
        assertEquals(MySeekState.HOT_OVER_NOT, horn.getState());
        assertEquals(255, horn.getThumb().getAlpha());
    }

    /** A touch of the horn at x, half way down, and the frame the screen draws after it. */
    private static void touch(MySeekBar horn, Canvas frame, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are the same instant; y is the vertical middle of the horn, and
        // the meta state is 0.
        horn.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, horn.getHeight() / 2f, 0));
        horn.draw(frame);
    }
}
