/*
 * Drives the hotbook screen of the main activity for Anna, signed in as user 2, against the test
 * server. It covers the fans, mutuals and votes tabs, their NEW and VIEWED sections, the count
 * badges, the profile each cell opens, syncing by revision and the blurred grid shown without a
 * subscription. openHotbook signs in, launches the main activity and stores it in main, which
 * hotbook, tab and reopen then read, so it must run first. vote makes a seeded user act from
 * another device, and the hotbook only shows that change once reopen makes it load again.
 */
package com.talrovik.fragment;

import static com.talrovik.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.billing.IabHelper;
import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Remote;
import com.talrovik.Screens;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.SubscribeActivity;
import com.talrovik.activity.stub.ProfileActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.view.hotbook.FanTab;
import com.talrovik.view.hotbook.HotbookTab;
import com.talrovik.view.hotbook.MutualTab;
import com.talrovik.view.hotbook.VoteTab;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class HotbookFragmentTest extends AppTest {

    /**
     * Set only by openHotbook; hotbook(), tab() and reopen() dereference it, so a test that skips
     * openHotbook fails on null.
     */
    private MainActivity main;

    @Test
    public void fansAreSplitIntoNewAndViewedClearedAndOpenTheirProfile() {
        // Records the monthly subscription as bought before the launch, so the fans show by name;
        // the unpaid test leaves this out and gets the blurred grid instead.
        IabHelper.setTestPurchase(TalrovikApp.SKU_MONTH_SUBSCRIPTION);
        openHotbook();
        HotbookTab fans = tab(FanTab.class);
        // The first load has one fan, Boris, so the NEW header counts 1 and the fansCount badge on
        // the hotbook reads "1".
        Idle.until(() -> shown(fans, R.id.name).equals(Arrays.asList("Boris Klein")));
        assertEquals(Arrays.asList("NEW 1"), shown(fans, R.id.hotbookHeader));
        assertEquals("1", ((TextView) hotbook().findViewById(R.id.fansCount)).getText().toString());

        // After clearing, the grid shows no section header at all, and the badge is hidden with
        // GONE rather than showing "0".
        fans.findViewById(R.id.clearNew).performClick();
        Idle.until(() -> shown(fans, R.id.hotbookHeader).isEmpty());
        assertEquals(View.GONE, hotbook().findViewById(R.id.fansCount).getVisibility());

        // A new fan arrives: the next visit shows her under NEW, Boris under VIEWED
        vote("clara", 2);
        // Going home and back makes the hotbook load again, which is how Clara's vote reaches the
        // list: she comes first under NEW, Boris under VIEWED.
        reopen();
        Idle.until(() -> shown(fans, R.id.name).equals(Arrays.asList("Clara Wolf", "Boris Klein")));
        assertEquals(Arrays.asList("NEW 1", "VIEWED 1"), shown(fans, R.id.hotbookHeader));

        // The tap goes to the pressedState overlay of Clara's cell; the intent carries her id 4
        // (Clara signs in as user 4 elsewhere) and "Your Fans" as the screen it came from.
        item(fans, "Clara Wolf").findViewById(R.id.pressedState).performClick();
        Intent profile = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(4L, profile.getLongExtra("userId", 0));
        assertEquals("Your Fans", profile.getStringExtra("from"));
        // Once Clara's profile has been opened, the next visit has no new fan left, so the badge
        // ends up hidden again.
        reopen();
        Idle.until(() -> hotbook().findViewById(R.id.fansCount).getVisibility() == View.GONE);
    }

    @Test
    public void mutualsAndVotesSyncByRevision() {
        IabHelper.setTestPurchase(TalrovikApp.SKU_MONTH_SUBSCRIPTION);
        // Anna votes before the hotbook opens and gets no vote back, so that person sits in the
        // votes tab while mutuals stay empty.
        vote("anna", 7);
        openHotbook();
        hotbook().findViewById(R.id.mutualFilter).performClick();
        HotbookTab mutuals = tab(MutualTab.class);
        Idle.until(() -> mutuals.findViewById(R.id.emptyText).getVisibility() == View.VISIBLE);
        assertEquals("You have no mutual likes yet", ((TextView) mutuals.findViewById(R.id.emptyText)).getText());

        // Dmitri and Anna like each other
        vote("dmitri", 2);
        vote("anna", 5);
        reopen();
        Idle.until(() -> shown(mutuals, R.id.name).equals(Arrays.asList("Dmitri Orlov")));
        assertEquals(Arrays.asList("NEW 1"), shown(mutuals, R.id.hotbookHeader));
        assertEquals("1", ((TextView) hotbook().findViewById(R.id.mutualsCount)).getText().toString());

        hotbook().findViewById(R.id.votesFilter).performClick();
        HotbookTab votes = tab(VoteTab.class);
        Idle.until(() -> shown(votes, R.id.name).equals(Arrays.asList("Felix Maier")));
        // Unlike fans and mutuals, the votes tab shows no section headers.
        assertTrue(shown(votes, R.id.hotbookHeader).isEmpty());

        item(mutuals, "Dmitri Orlov").findViewById(R.id.pressedState).performClick();
        // The same tap that gave "Your Fans" on the fans tab gives "Mutuals" here.
        assertEquals("Mutuals", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("from"));
        // each later sync asks only for what changed after the revision it holds
        List<String> requests = requests();
        // The pattern needs an updated value whose first digit is 1 to 9, so "updated=0" fails and
        // "updated=12" passes.
        assertTrue(requests.stream().anyMatch(r -> r.matches("GET /api/v3/fans/\\?.*updated=[1-9].*")));
        assertTrue(requests.stream().anyMatch(r -> r.matches("GET /api/v3/favorites/\\?.*updated=[1-9].*")));
    }

    @Test
    public void unpaidUsersSeeTheirFansBlurredWithASubscribeButton() {
        // No test purchase is set, so Anna counts as unpaid.
        openHotbook();
        HotbookTab fans = tab(FanTab.class);
        View subscribe = fans.findViewById(R.id.levelUpDialog);
        // Waits until both the subscribe overlay and the fakeStub placeholder cells show; no real
        // names or headers may appear.
        Idle.until(() -> subscribe.isShown() && !shown(fans, R.id.fakeStub).isEmpty());
        assertTrue(shown(fans, R.id.name).isEmpty());
        assertTrue(shown(fans, R.id.hotbookHeader).isEmpty());

        subscribe.findViewById(R.id.subscribe_button).performClick();
        assertTrue(App.next() instanceof SubscribeActivity);
    }

    private void openHotbook() {
        App.signIn(2, "anna", 1002);
        main = (MainActivity) App.launch();
        main.findViewById(R.id.likes_btn).performClick();
    }

    /** Leaves the hotbook and comes back to it from the left menu. */
    private void reopen() {
        main.findViewById(R.id.home_btn).performClick();
        main.findViewById(R.id.likes_btn).performClick();
    }

    private View hotbook() {
        // Looked up on every call because reopen swaps the current fragment, so a view kept from
        // before could be stale.
        return main.getCurrentFragment().getView();
    }

    private HotbookTab tab(Class<? extends HotbookTab> type) {
        ViewGroup pager = (ViewGroup) hotbook().findViewById(R.id.viewPager);
        HotbookTab[] found = new HotbookTab[1];
        // The pager may not have built the tab yet, so this polls; the one-slot array lets the
        // lambda hand out what it found.
        Idle.until(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                // Compares exact classes, so a subclass of the wanted tab never matches; if
                // several match, the last child wins.
                if (pager.getChildAt(i).getClass() == type) {
                    found[0] = (HotbookTab) pager.getChildAt(i);
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The grid cell of the user with the name. */
    private static View item(HotbookTab tab, String name) {
        // Screens.row picks the cell of the grid whose R.id.name text matches.
        return Screens.row((ViewGroup) tab.findViewById(R.id.hotbookListView), R.id.name, name);
    }

    /** The seeded user votes the target hot, from another device. */
    private static void vote(String voter, long target) {
        // The call goes out as voter, with the target's user id in the path and no body.
        Remote.call(voter, "POST", "v3/horn/" + target + "/hot/", null);
    }

    @Test
    public void aGridFittingItsColumnsKeepsItsSections() {
        IabHelper.setTestPurchase(TalrovikApp.SKU_MONTH_SUBSCRIPTION);
        openHotbook();
        HotbookTab fans = tab(FanTab.class);
        Idle.until(() -> shown(fans, R.id.name).equals(Arrays.asList("Boris Klein")));
        GridView grid = (GridView) fans.findViewById(R.id.hotbookListView);
        // AUTO_FIT changes the column count and forces a new layout, which must keep the NEW
        // section and its one fan.
        grid.setNumColumns(GridView.AUTO_FIT);
        Idle.until(() -> !grid.isLayoutRequested());
        assertEquals(Arrays.asList("NEW 1"), shown(fans, R.id.hotbookHeader));
        assertEquals(Arrays.asList("Boris Klein"), shown(fans, R.id.name));
    }
}
