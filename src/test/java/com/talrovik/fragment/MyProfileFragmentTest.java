/*
 * Checks Anna's own profile screen: its counters, the looks grid against the photoprofile
 * categories, the intents from the edit menu, blocked editing when offline, late image loads in
 * recycled cells and an answer that arrives after the activity has gone. The @Before method signs
 * in as Anna (2), opens the profile and waits for the fans counter and the three looks. view, text
 * and grid look up the current fragment's views on every call. edit taps the edit button and a
 * menu item, then returns the next started intent, or null if nothing started.
 */
package com.talrovik.fragment;

import static com.talrovik.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Remote;
import com.talrovik.Screens;
import com.talrovik.activity.ChooseActivity;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.PhotoDetailsActivity;
import com.talrovik.activity.PhotoprofileEditActivity;
import com.talrovik.activity.WizardActivity;
import com.talrovik.dto.Photo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "h1500dp") // the grid shows all its rows
public class MyProfileFragmentTest extends AppTest {

    private MainActivity main;

    @Before
    public void openMyProfile() {
        App.signIn(2, "anna", 1002);
        main = (MainActivity) App.launch();
        main.findViewById(R.id.profile_btn).performClick();
        // Both conditions are needed: the counters and the grid fill in separately.
        Idle.until(() -> text(R.id.fansCountText).equals("1") && grid().getChildCount() == 3);
    }

    @Test
    public void showsTheOwnProfileWithItsLooksAndPhotoprofile() {
        assertTrue(server.requests.contains("GET /api/v3/users/2/?session_id=s-anna&token=t-anna"));
        assertEquals("0", text(R.id.mutualCountText));
        // One like counter per look, in grid order: the first look has 1 like, the others 0.
        assertEquals(Arrays.asList("1", "0", "0"), shown(grid(), R.id.my_profile_like_counter));

        // The photoprofile replaces the looks with five category cells, four of which show a plus
        // button.
        view(R.id.photoprofileButton).performClick();
        Idle.until(() -> shown(grid(), R.id.categoryName).size() == 5);
        assertEquals(Arrays.asList("MY HOBBY", "OTHER", "MY PET", "ON HOLIDAY", "AT WORK"), shown(grid(), R.id.categoryName));
        assertEquals(4, shown(grid(), R.id.plus_button).size());

        view(R.id.looksButton).performClick();
        Idle.until(() -> shown(grid(), R.id.my_profile_like_counter).size() == 3);
    }

    @Test
    public void theCountersOpenTheHotbookOnFansOrMutuals() {
        // The mutual counter opens the hotbook on page 1, the fans counter on page 0.
        view(R.id.mutualCountText).performClick();
        assertTrue(main.getCurrentFragment() instanceof HotbookFragment);
        ViewPager tabs = (ViewPager) main.getCurrentFragment().getView().findViewById(R.id.viewPager);
        assertEquals(1, tabs.getCurrentItem());

        main.findViewById(R.id.profile_btn).performClick();
        view(R.id.fansCountText).performClick();
        assertTrue(main.getCurrentFragment() instanceof HotbookFragment);
        // tabs was taken before leaving, so this assert relies on the hotbook showing the same
        // pager view again.
        assertEquals(0, tabs.getCurrentItem());
    }

    @Test
    public void theEditMenuOpensTheWizardThePhotoprofileEditOrTheLooksChoice() {
        Intent wizard = edit(0);
        assertEquals(WizardActivity.class.getName(), wizard.getComponent().getClassName());
        // The default of true means a missing extra fails the assert just as a wrong value would.
        assertEquals(false, wizard.getBooleanExtra("isWizard", true));
        assertEquals("Anna Berg", wizard.getStringExtra("fullName"));
        assertEquals("Berlin", wizard.getStringExtra("city"));
        assertEquals(24, wizard.getIntExtra("age", 0));
        assertEquals(3, wizard.getParcelableArrayListExtra("looks").size());

        assertEquals(PhotoprofileEditActivity.class.getName(), edit(1).getComponent().getClassName());

        // Item 2 opens the looks choice with Anna's three current looks preselected, anna1 first.
        Intent looks = edit(2);
        assertEquals(ChooseActivity.Mode.LOOKS, looks.getSerializableExtra("mode"));
        ArrayList<Photo> selected = looks.getParcelableArrayListExtra("initially_selected");
        assertEquals("anna1", selected.get(0).getMedia_id());
        assertEquals(3, selected.size());

        // pressedState on the profile opens the chooser in AVATAR mode with the current avatar
        // URL.
        view(R.id.pressedState).performClick();
        Intent avatar = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ChooseActivity.Mode.AVATAR, avatar.getSerializableExtra("mode"));
        assertEquals(server.url() + "img/anna_avatar.png", avatar.getStringExtra("avatar"));
    }

    @Test
    public void offlineTheProfileAndPhotoprofileCannotBeEdited() {
        // A null active network makes the app see no connection, so items 0 and 1 start nothing
        // and show the connection error toast.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertNull(edit(0));
        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        // Cleared so the second check cannot pass on the first item's toast.
        ShadowToast.reset();
        assertNull(edit(1));
        assertEquals(main.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    /** Taps the edit button and the item of its menu; returns the screen this starts. */
    private Intent edit(int item) {
        view(R.id.editProfile).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
        Idle.until(() -> true);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private View view(int id) {
        return main.getCurrentFragment().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private GridView grid() {
        return (GridView) view(R.id.gridView);
    }

    @Test
    public void aPhotoprofilePhotoThatFailsAfterItsRowMovedOnLeavesThatRow() {
        // with the server down, a row starts loading MY HOBBY's photo and scrolls on to the empty MY PET before it fails
        server.stop();
        view(R.id.photoprofileButton).performClick();
        ListAdapter photoprofile = grid().getAdapter();
        View row = photoprofile.getView(0, null, grid());
        // Rebinds the same row view from MY HOBBY (0) to MY PET (2) while the first load is still
        // pending.
        photoprofile.getView(2, row, grid());
        Idle.settle();
        // The row keeps MY PET's bitmap drawable with no bitmap in it, so the failed MY HOBBY load
        // did not write into it.
        assertNull(((BitmapDrawable) ((ImageView) row.findViewById(R.id.photo)).getDrawable()).getBitmap());
    }

    @Test
    public void aCellThatShowedAFailedLookOpensTheLookItShowsNext() throws Exception {
        // from another phone Anna adds a look whose picture is gone from Instagram: its cell offers the reload
        String gone = server.url() + "gone.png";
        // The look is sent URL-encoded in the photos field, with all three sizes pointing at a
        // path the test server does not serve.
        Remote.call("anna", "POST", "v3/profile/", "photos=" + URLEncoder.encode("{\"add\":[{\"media_id\":\"gone\",\"thumbnail\":\""
                + gone + "\",\"low_resolution\":\"" + gone + "\",\"standard_resolution\":\"" + gone + "\"}]}", "UTF-8"));
        Screens.reloadedPhotos(main, false);
        // Index 3 is the added look, after Anna's three.
        View cell = grid().getChildAt(3);
        assertEquals(R.drawable.reload_image, shadowOf(((ImageView) cell.findViewById(R.id.my_profile_photo)).getDrawable()).getCreatedFromResId());
        // the cell scrolls on to her first look, which is tapped
        grid().getAdapter().getView(0, cell, grid());
        long now = SystemClock.uptimeMillis();
        // A down and an up at (10, 10) 50 ms apart make a tap, which must open the look's details
        // and not a reload.
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        cell.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(App.next() instanceof PhotoDetailsActivity);
    }

    @Test
    public void theProfileAnsweredAfterTheAppClosedIsTakenWithoutAnError() {
        Idle.settle();
        // Cleared after settling, so the later check only sees requests from the second activity.
        server.requests.clear();
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        closed.get().findViewById(R.id.profile_btn).performClick();
        // The activity is destroyed right after the tap, before the profile answer can come back.
        closed.pause().stop().destroy();
        Idle.settle();
        assertTrue(server.requests.contains("GET /api/v3/users/2/?session_id=s-anna&token=t-anna"));
        // Settling lets the answer arrive; it must reach the server yet leave no log line that
        // names MyProfileFragment.
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> String.valueOf(log.msg).contains("MyProfileFragment")));
    }
}
