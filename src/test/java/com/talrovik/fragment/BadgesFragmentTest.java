/*
 * Tests the badges screen as anna, whose only earned badge, Top 100, is still unseen. The tests
 * cover the grid, the splash for the new badge, the achievement pages and sharing. Each test opens
 * the screen from main through openBadges and waits for five cells. page reads the achievement
 * page in view. The last test checks that a reused grid cell keeps the right picture after the
 * image cache is cleared.
 */
package com.talrovik.fragment;

import static com.talrovik.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.sydaro.cache.ImageMemoryCache;
import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Screens;
import com.talrovik.activity.AchievementActivity;
import com.talrovik.activity.MainActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.view.BadgeSplashDialog;
import com.talrovik.view.SimpleDialog;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class BadgesFragmentTest extends AppTest {

    @Before
    public void start() {
        App.signIn(2, "anna", 1002);
        // commit writes synchronously, so the flag is stored before App.launch opens any screen.
        RuntimeEnvironment.getApplication().getSharedPreferences(TalrovikApp.APP_PREF_NAME, Context.MODE_PRIVATE)
                .edit().putBoolean("tutorial_shown", true).commit();
    }

    /** Starts the app and goes to the badges screen; returns its grid. */
    private static GridView openBadges() {
        MainActivity main = (MainActivity) App.launch();
        main.findViewById(R.id.badges_btn).performClick();
        // The grid belongs to the fragment that the button made current.
        return (GridView) main.getCurrentFragment().getView().findViewById(R.id.badges_grid_view);
    }

    @Test
    public void aNewBadgeShowsItsSplashAndTheBadgesPageThroughTheAchievements() {
        // Anna got into the Top 100 and has not seen that badge yet
        GridView grid = openBadges();
        // Both the cells and the splash follow the badges request, so the wait covers both.
        Idle.until(() -> grid.getChildCount() == 5 && ShadowDialog.getLatestDialog() instanceof BadgeSplashDialog);
        assertTrue(server.requests.contains("GET /api/v3/badges/?session_id=s-anna&token=t-anna"));
        assertEquals(Arrays.asList("Top 100"), shown(grid, R.id.badge_name));
        // Only the earned badge shows a name; the other four show lock text.
        assertEquals(4, shown(grid, R.id.badge_lock_text).size());

        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertEquals("Top 100", ((TextView) splash.findViewById(R.id.badge_name)).getText().toString());
        assertEquals("You are in the Top 100!", ((TextView) splash.findViewById(R.id.description)).getText().toString());
        splash.findViewById(R.id.close).performClick();
        assertFalse(splash.isShowing());

        // Cell 1 opens the achievements pager at the same position: a locked badge that shows its
        // hint and no share button.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        AchievementActivity achievements = (AchievementActivity) App.next();
        ViewPager pager = (ViewPager) achievements.findViewById(R.id.achievement_view_pager);
        Idle.until(() -> pager.getAdapter() != null);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(Arrays.asList("Locked", "Like somebody who likes you"), page(pager));
        assertEquals(View.GONE, achievements.findViewById(R.id.share_badge).getVisibility());

        pager.setCurrentItem(4, false);
        // Page content arrives after the jump to position 4, so the page is compared until it
        // shows Top 100, whose share button appears because the badge is earned.
        Idle.until(() -> Arrays.asList("Top 100", "You are in the Top 100!").equals(page(pager)));
        assertEquals(View.VISIBLE, achievements.findViewById(R.id.share_badge).getVisibility());
    }

    @Test
    public void anEarnedBadgeIsSharedToInstagramOrTheAppOffersToGetInstagram() {
        GridView grid = openBadges();
        Idle.until(() -> grid.getChildCount() == 5 && ShadowDialog.getLatestDialog() instanceof BadgeSplashDialog);
        // without Instagram, the new badge's Share offers to download it
        ShadowDialog.getLatestDialog().findViewById(R.id.share).performClick();
        // Share on the splash, with no Instagram installed, replaces the splash with a
        // SimpleDialog offering to get the app.
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof SimpleDialog);
        assertEquals(grid.getContext().getString(R.string.no_instagram_app_title),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_message)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // with Instagram, Share on the badge's page hands the badge's picture to Instagram
        App.installInstagram();
        // Position 4 is the Top 100 cell, the earned badge.
        grid.performItemClick(grid.getChildAt(4), 4, 0);
        AchievementActivity achievements = (AchievementActivity) App.next();
        Idle.until(() -> achievements.findViewById(R.id.share_badge).getVisibility() == View.VISIBLE);
        achievements.findViewById(R.id.share_badge).performClick();
        // Idle.until waits on peek, which leaves the intent in place; getNextStartedActivity then
        // takes it.
        Idle.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("com.instagram.android", send.getPackage());
    }

    /** The name and text of the achievement on the page in view. */
    private static List<String> page(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // The page whose left edge matches the pager's scroll is the one in view. When none
            // matches, as while pages are laid out or moving, null is returned and any wait
            // comparing it keeps going.
            if (page.getLeft() - pager.getScrollX() == 0) {
                return Arrays.asList(((TextView) page.findViewById(R.id.achievement_name)).getText().toString(),
                        ((TextView) page.findViewById(R.id.achievement_description)).getText().toString());
            }
        }
        return null;
    }

    @Test
    public void aCellMovedOnFromALoadingBadgeToALockedOneStaysLocked() {
        GridView grid = openBadges();
        Idle.until(() -> grid.getChildCount() == 5);
        Idle.settle();
        // short of memory, the app dropped the pictures: a cell starts loading Top 100's again, then scrolls on to First Vote
        ImageMemoryCache.getInstance().clear();
        // A cell built for position 4, whose picture must now load again, is reused as the
        // convertView for position 0.
        View cell = grid.getAdapter().getView(4, null, grid);
        grid.getAdapter().getView(0, cell, grid);
        Idle.settle();
        // After loading settles, the reused cell shows position 0's locked picture, not the Top
        // 100 picture that was loading for position 4.
        assertEquals(R.drawable.locked_badge_300, shadowOf(((ImageView) cell.findViewById(R.id.badge_icon)).getDrawable()).getCreatedFromResId());
    }
}
