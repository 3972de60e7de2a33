/*
 * Drives the find-match screen through Robolectric as a signed-in user would: it signs in,
 * launches Main and clicks through the tutorial, then votes with the horn, likes looks, and
 * answers the mutual, invite, retry and share dialogs. The public static helpers shows, vote and
 * count can be reused by other tests. They read views under first_page and the request lines the
 * server records. Each test checks what the screen shows and which requests reached the server,
 * matching whole "METHOD path?query" lines as regular expressions. Tests that stop the server put
 * a new one into the inherited server field, so got() and count() read the new server's log.
 */
package com.talrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Remote;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.PrivateChatActivity;
import com.talrovik.activity.stub.ProfileActivity;
import com.talrovik.adapter.ProfileLooksAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;
import com.talrovik.view.MySeekBar;
import com.talrovik.view.MySeekBar.MySeekState;
import com.talrovik.view.TutorialDialog;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;
import standin.Start;

/** Find match: the first screen of a signed-in user, ProfileFragment in FIND_MATCH mode; and the preview of one's own profile. */
public class ProfileFragmentTest extends AppTest {

    /** Anna (looks for men) signs in; the app opens on find match, the tutorial is closed and Boris, her fan, shows. */
    private Activity openFindMatch() {
        // Signs in before launch because the launched activity must already be Main; the three
        // values are the seeded user's.
        App.signIn(2, "anna", 1002);
        Activity main = App.launch();
        assertTrue(main instanceof MainActivity);
        // The tutorial is the latest dialog right after launch.
        Dialog tutorial = ShadowDialog.getLatestDialog();
        // Each click on next advances the tutorial, and the loop clicks until the dialog stops
        // showing, so it does not depend on the number of pages.
        while (tutorial.isShowing()) {
            tutorial.findViewById(R.id.nextButton).performClick();
        }
        // Waits for the horn's first profile so that every test starts from the same known stack.
        shows(main, "Boris Klein");
        return main;
    }

    private static TextView text(Activity screen, int id) {
        // Scopes the lookup to the first_page subtree, so only a view with this id under
        // first_page is found.
        return (TextView) screen.findViewById(R.id.first_page).findViewById(id);
    }

    /** Waits until the profile of that name shows. */
    public static void shows(final Activity screen, final String name) {
        // The check runs again on each poll and needs the exact text, so a profile that is still
        // loading or has a different name keeps the wait going.
        Idle.until(() -> name.equals(text(screen, R.id.username).getText().toString()));
    }

    /**
     * Votes with the horn as the user does: a tap on its hot (right) or not (left) end. The screen draws the
     * horn's animation frame by frame, and its end sends the vote.
     */
    public static void vote(Activity screen, boolean hot) {
        // The right end votes hot and the left end votes not, which matches the boolean.
        View end = screen.findViewById(hot ? R.id.right_fake_button : R.id.left_fake_button);
        long now = SystemClock.uptimeMillis();
        // Down and up are sent at the same point (1,1), and the up's event time is 80 ms after the
        // down, so the gesture reads as a short tap rather than a drag.
        end.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        end.dispatchTouchEvent(MotionEvent.obtain(now, now + 80, MotionEvent.ACTION_UP, 1, 1, 0));
        final MySeekBar horn = (MySeekBar) screen.findViewById(R.id.my_seek_bar);
        // The tap alone must switch the horn into its animation state. Without that, the wait
        // below would end at once and no vote would be sent.
        assertEquals(hot ? MySeekState.PLAY_HOT_ANIMATION : MySeekState.PLAY_NOT_ANIMATION, horn.getState());
        // Gives the test a canvas of the horn's size to draw frames itself. Bitmap.createBitmap
        // rejects a width or height of zero, so the horn must already be laid out.
        final Canvas frame = new Canvas(Bitmap.createBitmap(horn.getWidth(), horn.getHeight(), Bitmap.Config.ARGB_8888));
        Idle.until(() -> {
            horn.draw(frame);
            // The wait ends as soon as the state is neither animation state; it does not check
            // which state follows.
            return horn.getState() != MySeekState.PLAY_HOT_ANIMATION && horn.getState() != MySeekState.PLAY_NOT_ANIMATION;
        });
    }

    /** How many requests the server got that match the expression ("METHOD path?query"). */
    public static int count(StandInServer server, String request) {
        int n = 0;
        // Iterates under the list's own monitor, which keeps the loop consistent against any
        // writer that locks the same list.
        synchronized (server.requests) {
            for (String line : server.requests) {
                // String.matches needs the whole line to match, so patterns end in .* to allow any
                // query, and a literal "?" must be written \\? because it is a regex quantifier.
                n += line.matches(request) ? 1 : 0;
            }
        }
        return n;
    }

    /**
     * Reads the server field at call time, so once the field is reassigned only the new server's
     * requests count.
     */
    private boolean got(String request) {
        return count(server, request) > 0;
    }

    @Test
    public void theHornVotesAndTheNextProfileShows() {
        Activity main = openFindMatch();
        // fans=1 in the query shows that the first horn load asked for fans.
        assertTrue(got("GET /api/v3/horn/\\?.*fans=1.*"));
        assertEquals("Berlin, 27 Years", text(main, R.id.info).getText().toString());
        // Boris's profile has three looks in the pager.
        assertEquals(3, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());

        // A not vote on Boris posts with his id 3 in the path and brings up Dmitri, whose pager
        // has two looks.
        vote(main, false);
        shows(main, "Dmitri Orlov");
        assertTrue(got("POST /api/v3/horn/3/not/\\?.*"));
        assertEquals("Hamburg, 30 Years", text(main, R.id.info).getText().toString());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewPager)).getAdapter().getCount());

        // A hot vote on Dmitri posts with id 5 and brings up Felix.
        vote(main, true);
        shows(main, "Felix Maier");
        assertTrue(got("POST /api/v3/horn/5/hot/\\?.*"));
        assertEquals("Cologne, 25 Years", text(main, R.id.info).getText().toString());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void aLookIsLikedWithTheServersCountOrSkipped() throws Exception {
        Activity main = openFindMatch();
        final ViewPager looks = (ViewPager) main.findViewById(R.id.viewPager);
        // Reads the adapter's private listPhotos by reflection to get the list object the adapter
        // itself holds, so like counts the app sets on those photos are visible here.
        Field field = ProfileLooksAdapter.class.getDeclaredField("listPhotos");
        field.setAccessible(true);
        final List<Photo> photos = (List<Photo>) field.get(looks.getAdapter());
        // each look that loaded unliked is skipped
        Idle.until(() -> got("POST /api/v3/user/3/photos/" + photos.get(0).getPhoto_id() + "/skip/.*")
                && got("POST /api/v3/user/3/photos/" + photos.get(1).getPhoto_id() + "/skip/.*"));
        // Taken before any swipe: child 0 of the pager is the first look's page.
        final View first = looks.getChildAt(0);
        // The like button becomes visible only after the look has loaded; a click before that
        // would hit a hidden button.
        Idle.until(() -> first.findViewById(R.id.likeButton).getVisibility() == View.VISIBLE);

        first.findViewById(R.id.likeButton).performClick();
        // The button is selected as soon as it is tapped, before the server answers. The next wait
        // then sees the server's count of 1 reach the photo.
        assertTrue(first.findViewById(R.id.likeButton).isSelected());
        Idle.until(() -> photos.get(0).getLikesCount() == 1);
        assertTrue(got("POST /api/v3/user/3/photos/" + photos.get(0).getPhoto_id() + "/like/.*"));

        // the next look: the third one loads and is skipped
        main.findViewById(R.id.looks_next).performClick();
        // looks_next moves the pager by exactly one page, from 0 to 1.
        assertEquals(1, looks.getCurrentItem());
        Idle.until(() -> got("POST /api/v3/user/3/photos/" + photos.get(2).getPhoto_id() + "/skip/.*"));

        // a like the server does not take is taken back
        final View second = looks.getChildAt(1);
        // With the server stopped, the like request fails. The button still shows selected at
        // first and is then cleared.
        server.stop();
        second.findViewById(R.id.likeButton).performClick();
        assertTrue(second.findViewById(R.id.likeButton).isSelected());
        Idle.until(() -> !second.findViewById(R.id.likeButton).isSelected());
    }

    @Test
    public void aHotVoteBackMakesAMutualWhoseDialogOpensTheChat() {
        Activity main = openFindMatch();
        vote(main, true);
        // The username view tells the mutual dialog apart from the tutorial, which was the latest
        // dialog until now.
        Idle.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_username) != null);
        Dialog mutual = ShadowDialog.getLatestDialog();
        assertTrue(mutual.isShowing());
        assertEquals("Boris Klein", ((TextView) mutual.findViewById(R.id.tv_dialog_username)).getText().toString());
        assertEquals(main.getString(R.string.hots_you_as_well), ((TextView) mutual.findViewById(R.id.tv_dialog_message)).getText().toString());
        // The next profile loads behind the open dialog, and the hot vote back also led to a fans
        // request.
        shows(main, "Dmitri Orlov");
        assertTrue(got("GET /api/v3/fans/.*"));

        // Tapping b_dialog_no here starts the private chat. The expected companionId 3 is Boris's
        // id from the horn paths.
        mutual.findViewById(R.id.b_dialog_no).performClick();
        Activity chat = App.next();
        assertTrue(chat instanceof PrivateChatActivity);
        assertEquals(3, chat.getIntent().getLongExtra("companionId", 0));
    }

    @Test
    public void aHotVoteOnAUserToInviteOffersTheInviteThenTheEmptyHornShows() {
        Activity main = openFindMatch();
        // Two not votes pass Boris and Dmitri, which leaves Felix. His hot vote is posted with id
        // 7.
        vote(main, false);
        shows(main, "Dmitri Orlov");
        vote(main, false);
        shows(main, "Felix Maier");

        vote(main, true);
        Idle.until(() -> got("POST /api/v3/horn/7/hot/.*"));
        // Requires both the message view and a showing dialog, so an earlier dismissed dialog
        // cannot satisfy the wait.
        Idle.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog invite = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.invite_this_user), ((TextView) invite.findViewById(R.id.tv_dialog_message)).getText().toString());
        // Felix stays on screen while the invite dialog is open.
        assertEquals("Felix Maier", text(main, R.id.username).getText().toString());

        // Declining the invite leaves the stack empty: the state button appears with its text, the
        // username is blank, the empty_stack image shows and the navbar is hidden.
        invite.findViewById(R.id.b_dialog_no).performClick();
        final Button state = (Button) main.findViewById(R.id.state_ic);
        Idle.until(() -> state.getVisibility() == View.VISIBLE);
        assertEquals("I Came... Back", state.getText().toString());
        assertEquals("", text(main, R.id.username).getText().toString());
        // The drawable's shadow reports the resource id it was created from.
        assertEquals(R.drawable.empty_stack, shadowOf(((ImageView) main.findViewById(R.id.iv_no_looks)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, main.findViewById(R.id.navbar).getVisibility());

        state.performClick();
        // Tapping the state button loads the horn again. The expected 2 counts the launch's load
        // plus this one.
        Idle.until(() -> count(server, "GET /api/v3/horn/.*") == 2);
    }

    @Test
    public void findMatchOffersTheNMDialogWithTheServersCountsWhoseShareGoesToInstagram() {
        // the seed gives Dmitri's fans the level whose dialog has a header; Clara is his fan, and he has two looks
        App.signIn(5, "dmitri", 1005);
        // Marks the tutorial as shown before launch so it cannot cover the NM dialog; commit()
        // writes synchronously.
        RuntimeEnvironment.getApplication().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("tutorial_shown", true).commit();
        // Instagram must be installed for the share to target its package.
        App.installInstagram();
        Activity main = App.launch();
        Idle.until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.nm_dialog_n) != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog nm = ShadowDialog.getLatestDialog();
        // The expected 1 and 2 are the seeded fan and look counts named in the comment above.
        assertEquals("1", ((TextView) nm.findViewById(R.id.nm_dialog_n)).getText().toString());
        assertEquals("2", ((TextView) nm.findViewById(R.id.nm_dialog_m)).getText().toString());
        assertEquals(View.VISIBLE, nm.findViewById(R.id.header).getVisibility());

        nm.findViewById(R.id.share_nm_to_instagram).performClick();
        // getNextStartedActivity takes the share intent off the application's queue of started
        // activities.
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
    }

    /** Waits for the dialog that says the vote did not go through, and returns it. */
    private static Dialog couldNotVote(final Activity main) {
        // Matches on the message text because other dialogs use the same tv_dialog_message view.
        // The dialog is returned only after the wait succeeds.
        final String message = main.getString(R.string.like_dialog_message);
        Idle.until(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message) != null
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message)).getText().toString()));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void offlineOrFailedRequestsShowTheirMessages() {
        App.signIn(2, "anna", 1002);
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so it can be restored later, then clears it so the app
        // sees no network at launch.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        final Activity main = App.launch();
        // The connection_error toast already exists when launch returns, with no wait needed.
        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        final Button state = (Button) main.findViewById(R.id.state_ic);
        assertEquals("TRY AGAIN", state.getText().toString());

        // back online, but the server does not answer
        shadowOf(connectivity).setActiveNetworkInfo(online);
        // The network is back but the server is down, so the retry tap gets the some_error toast
        // and the button keeps its TRY AGAIN text.
        server.stop();
        state.performClick();
        Idle.until(() -> main.getString(R.string.some_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("TRY AGAIN", state.getText().toString());

        // Starts a new server and stores it in the field, so got() and count() read its log from
        // now on.
        server = Start.serve();
        state.performClick();
        shows(main, "Boris Klein");

        // a vote the server does not take: retry once it is back
        server.stop();
        // A vote while the server is down brings up the could-not-vote dialog. Tapping yes after a
        // restart sends the hot vote for id 3 and moves on to Dmitri.
        vote(main, true);
        Dialog retry = couldNotVote(main);
        server = Start.serve();
        retry.findViewById(R.id.b_dialog_yes).performClick();
        shows(main, "Dmitri Orlov");
        assertTrue(got("POST /api/v3/horn/3/hot/.*"));

        // or cancel: the horn is ready again for the same profile
        server.stop();
        // Declining the retry leaves the horn NORMAL with Dmitri still shown, so the failed vote
        // neither advances nor is sent.
        vote(main, false);
        couldNotVote(main).findViewById(R.id.b_dialog_no).performClick();
        assertEquals(MySeekState.NORMAL, ((MySeekBar) main.findViewById(R.id.my_seek_bar)).getState());
        assertEquals("Dmitri Orlov", text(main, R.id.username).getText().toString());
    }

    @Test
    public void aTappedLookIsReportedAtItsPosition() {
        Activity main = openFindMatch();
        ViewPager looks = (ViewPager) main.findViewById(R.id.viewPager);
        final List<Integer> tapped = new ArrayList<Integer>();
        ((ProfileLooksAdapter) looks.getAdapter()).setOnItemClickListener((parent, view, position, id) -> tapped.add(position));
        main.findViewById(R.id.looks_next).performClick();
        // After looks_next, pager child 1 is tapped, and the expected list holds only position 1.
        looks.getChildAt(1).findViewById(R.id.layout).performClick();
        assertEquals(Arrays.asList(1), tapped);
    }

    @Test
    public void myOwnProfileWithoutLooksOffersNoInstagramLook() throws Exception {
        // Fetches Anna's own profile as Anna and collects the photo_id of each of her looks.
        JSONArray looks = new JSONObject(Remote.call("anna", "GET", "v3/users/2/", null)).getJSONArray("photos");
        JSONArray ids = new JSONArray();
        for (int i = 0; i < looks.length(); i++) {
            ids.put(looks.getJSONObject(i).getLong("photo_id"));
        }
        // Sends every id in one form value of {"delete":[...]}, URL-encoded as UTF-8, so Anna is
        // left with no looks.
        Remote.call("anna", "POST", "v3/profile/", "photos=" + URLEncoder.encode(new JSONObject().put("delete", ids).toString(), "UTF-8"));
        // Signs in only after her photos were removed on the server.
        App.signIn(2, "anna", 1002);
        Activity profile = App.open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class).putExtra("userId", 2L));
        shows(profile, "Anna Berg");
        // Without looks, the instagram button on her first page is GONE.
        assertEquals(View.GONE, profile.findViewById(R.id.first_page).findViewById(R.id.instagram_button).getVisibility());
    }

    @Test
    public void theTutorialWaitsForFindMatchWhenTheAppOpensOnAnotherScreen() {
        App.signIn(2, "anna", 1002);
        // a new fan's notification opens the app on the hotbook; the user then goes to find match
        Activity main = App.open(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("shouldOpenHotbook", true));
        main.findViewById(R.id.home_btn).performClick();
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof TutorialDialog && ShadowDialog.getLatestDialog().isShowing());
    }
}
