/*
 * Checks the drawer of the main activity with Clara signed in as user 4, each test starting from
 * launch, which signs her in and opens the main activity. The tests wait on the test server's
 * recorded requests or on laid-out rows, then tap and assert which activity or fragment comes up.
 * entry and click work only on rows the news list has laid out, and they look the list up afresh
 * on every call.
 */
package com.talrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sydaro.cache.ImageMemoryCache;
import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Remote;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.WelcomeActivity;
import com.talrovik.activity.stub.PopularActivity;
import com.talrovik.activity.stub.ProfileActivity;
import com.talrovik.app.TalrovikApp;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Main's left drawer for Clara: her name and avatar, the navigation, the news feed (a tall screen shows it all), logout. */
@Config(qualifiers = "h1500dp")
public class LeftSlideMenuTest extends AppTest {
    private MainActivity main;

    @Before
    public void launch() {
        App.signIn(4, "clara", 1004);
        main = (MainActivity) App.launch();
    }

    @Test
    public void theUserAndTheSixScreens() {
        assertEquals("Clara Wolf", ((TextView) main.findViewById(R.id.sliding_name)).getText().toString());
        // Waits until the avatar request has reached the server before it expects a drawable in
        // the header.
        Idle.until(() -> server.requests.contains("GET /img/clara_avatar.png"));
        assertNotNull(((ImageView) main.findViewById(R.id.sliding_avatar)).getDrawable());

        // buttons and screens pair up by index, so both arrays must keep the same order and
        // length; home_btn leads to ProfileFragment.
        int[] buttons = {R.id.leader_btn, R.id.likes_btn, R.id.badges_btn, R.id.profile_btn, R.id.wishes_btn, R.id.home_btn};
        Class<?>[] screens = {PopularFragment.class, HotbookFragment.class, BadgesFragment.class, MyProfileFragment.class,
                WishesFragment.class, ProfileFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            assertEquals(screens[i], main.getCurrentFragment().getClass());
        }
    }

    @Test
    public void theNewsFeedShowsItsEntriesWhichOpenWhatTheyTellOf() throws JSONException {
        // Waits for the feed to load, and that request must carry Clara's session and token.
        Idle.until(() -> entry("Dmitri Orlov got the First Vote badge") != null);
        assertTrue(requests().stream().anyMatch(r -> r.startsWith("GET /api/v3/feed/?session_id=s-clara&token=t-clara")));

        // The badge entry starts ProfileActivity for Dmitri (id 5), and the Top 100 entry starts
        // PopularActivity for him; each getNextStartedActivity takes the next intent in turn.
        click(entry("Dmitri Orlov got the First Vote badge"));
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(5L, profile.getLongExtra("userId", 0));
        click(entry("Dmitri Orlov is in the Top 100"));
        Intent popular = shadowOf(main).getNextStartedActivity();
        assertEquals(PopularActivity.class.getName(), popular.getComponent().getClassName());
        assertEquals(5L, popular.getLongExtra("userId", 0));

        // refresh brings what happened since: Dmitri answered Clara's secret wish
        Remote.call("clara", "POST", "v3/wish/", "instagram_id=1005&wish_id=1&name=dmitri&full_name=Dmitri+Orlov&avatar=");
        long wish = new JSONObject(Remote.call("dmitri", "GET", "v3/users/4/", null)).getJSONArray("wishes")
                .getJSONObject(0).getLong("answer_id");
        Remote.call("dmitri", "POST", "v3/answer/", "answer_type=1&answer_id=" + wish);
        // The refresh control is taken from the list's second child row.
        news().getChildAt(1).findViewById(R.id.news_refresh_layout).performClick();
        Idle.until(() -> entry("Dmitri Orlov answered your wish: Yes") != null);
        click(entry("Dmitri Orlov answered your wish: Yes"));
        // This entry switches the main activity's fragment instead of starting an activity.
        assertEquals(WishesFragment.class, main.getCurrentFragment().getClass());
    }

    @Test
    public void theLogoutConfirmsUnregistersTheDeviceAndReturnsToWelcome() {
        // The device registration has to have happened first, or the unregister request checked at
        // the end would prove nothing.
        Idle.until(() -> server.requests.contains("POST /api/v3/user/devices/android/?session_id=s-clara&token=t-clara"));
        main.findViewById(R.id.menu).performClick();

        main.findViewById(R.id.btn_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Do you really want to log out?", ((TextView) confirm.findViewById(R.id.tv_dialog_message)).getText().toString());
        // "No" closes the dialog and leaves the account signed in.
        confirm.findViewById(R.id.b_dialog_no).performClick();
        assertFalse(confirm.isShowing());
        assertTrue(TalrovikApp.getAccount().isAuthorized());

        main.findViewById(R.id.btn_logout).performClick();
        // "Yes" starts Welcome, sends the devices del request with Clara's session, finishes main
        // and clears the account.
        ShadowDialog.getLatestDialog().findViewById(R.id.b_dialog_yes).performClick();
        assertTrue(App.next() instanceof WelcomeActivity);
        assertTrue(server.requests.contains("POST /api/v3/user/devices/android/del/?session_id=s-clara&token=t-clara"));
        assertTrue(main.isFinishing());
        assertFalse(TalrovikApp.getAccount().isAuthorized());
    }

    private ListView news() {
        return main.findViewById(R.id.news_list);
    }

    /** The news row that reads the text, or null. */
    private View entry(String text) {
        // Only rows the list has laid out are searched, so an entry off screen gives null; the
        // h1500dp qualifier keeps the whole feed on screen.
        for (int i = 0; i < news().getChildCount(); i++) {
            TextView row = news().getChildAt(i).findViewById(R.id.text);
            if (row != null && row.getText().toString().trim().equals(text)) {
                return news().getChildAt(i);
            }
        }
        return null;
    }

    private void click(View row) {
        // Maps the row back to its adapter position so the item click reaches the list's listener
        // as a tap would.
        int position = news().getPositionForView(row);
        news().performItemClick(row, position, news().getItemIdAtPosition(position));
    }

    @Test
    public void aLateAvatarStaysOutOfARowThatShowsAnotherEntry() {
        Idle.until(() -> entry("You are in the Top 100, Clara Wolf") != null && entry("Dmitri Orlov is in the Top 100") != null);
        // Lets the first round of avatar loads finish before the cache is cleared.
        Idle.settle();
        ListAdapter adapter = news().getAdapter();
        int clara = news().getPositionForView(entry("You are in the Top 100, Clara Wolf"));
        int dmitri = news().getPositionForView(entry("Dmitri Orlov is in the Top 100"));
        // short of memory, the app dropped the avatars and has read Dmitri's back
        ImageMemoryCache.getInstance().clear();
        // Brings back only Dmitri's avatar, so next time his is ready at once while Clara's has to
        // come from the server.
        adapter.getView(dmitri, null, news());
        Idle.settle();
        // a row starts loading Clara's avatar and scrolls on to Dmitri's entry before it comes
        View row = adapter.getView(clara, null, news());
        // The same row view is rebound to Dmitri before Clara's avatar arrives.
        adapter.getView(dmitri, row, news());
        Drawable avatar = ((ImageView) row.findViewById(R.id.newsAvatar)).getDrawable();
        Idle.settle();
        // assertSame checks that the drawable object is unchanged, meaning Clara's late avatar did
        // not land in Dmitri's row.
        assertSame(avatar, ((ImageView) row.findViewById(R.id.newsAvatar)).getDrawable());
    }

    @Test
    public void aMonthsOldEntryTellsItsAgeInMonths() {
        String top = "Dmitri Orlov is in the Top 100";
        Idle.until(() -> entry(top) != null);
        // the entry was stored two months ago
        TalrovikApp.getDBConnection().execSQL("update news set created = ? where alert = ?",
                new Object[] {System.currentTimeMillis() / 1000 - 61 * 24 * 3600, top});
        // The refresh rereads the news, so the row shows the changed created time.
        news().getChildAt(1).findViewById(R.id.news_refresh_layout).performClick();
        Idle.until(() -> "2mo".equals(((TextView) entry(top).findViewById(R.id.date)).getText().toString()));
    }
}
