/*
 * Parameterized Robolectric test that opens, once each, every activity listed in the main
 * manifest. For each one it signs anna in, unless the screen is a NoSessionScreen, and lets
 * callerAndViewId add the extras and stored data its callers would give it. It then builds the
 * activity through setup, asserts that a view of its layout exists, and ends its lifecycle.
 */
package com.talrovik.activity;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.sydaro.activity.NoSessionScreen;
import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.dao.BadgesDao;
import com.talrovik.dao.ProfilePhotosDao;
import com.talrovik.dto.Photo;
import com.talrovik.fragment.ProfileFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

/** Every activity of the manifest opens on its layout, given the extras its callers give it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ActivitiesTest extends AppTest {

    /**
     * The {0} pattern titles each run with the activity's class name, so a failure names the
     * screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> activities() throws Exception {
        // The path is resolved against the working directory, so the tests must run from the
        // module directory.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/AndroidManifest.xml")).getElementsByTagName("activity");
        List<Object[]> names = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            // The attribute is taken as written, and Class.forName below needs it to be a fully
            // qualified class name.
            names.add(new Object[] {((Element) nodes.item(i)).getAttribute("android:name")});
        }
        return names;
    }

    private final String name;

    public ActivitiesTest(String name) {
        this.name = name;
    }

    @Test
    public void opensOnItsLayout() throws Exception {
        // asSubclass throws ClassCastException for a manifest entry that is not an Activity.
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        // Screens that need a session get anna, user 2 with Instagram id 1002, signed in before
        // they open.
        if (!NoSessionScreen.class.isAssignableFrom(type)) {
            App.signIn(2, "anna", 1002);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        // The extras and stored data must be in place before buildActivity, because the activity
        // reads them during setup.
        int id = callerAndViewId(type, intent);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        Activity activity = screen.get();
        // An id of 0 asks for no particular view: the first child of the content frame, the root
        // of the inflated layout, must exist.
        assertNotNull(id == 0 ? ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) : activity.findViewById(id));
        // Ends the lifecycle that setup began, so the activity's pause, stop and destroy callbacks
        // also run inside the test.
        screen.pause().stop().destroy();
    }

    /**
     * Puts in the extras that the screen's callers give it and leaves what they leave stored; returns the id of
     * a view of its layout (0: any).
     */
    private static int callerAndViewId(Class<?> type, Intent intent) {
        // Cases match the simple class name. An activity with no case gets no extras and 0, so
        // only its layout root is checked.
        switch (type.getSimpleName()) {
            case "LauncherActivity": // no layout: it only routes
                // Returning the content frame itself checks only that the window exists.
                return android.R.id.content;
            case "WelcomeActivity":
                return R.id.letsgo;
            case "AuthActivity":
                return R.id.web;
            case "WizardActivity":
                return R.id.done;
            case "MainActivity":
                return R.id.drawer_layout;
            case "SubscribeActivity":
                return R.id.month_subscription;
            case "ChooseActivity":
                // Opens the chooser the way a photoprofile category's plus button would: in
                // photoprofile mode for category 2.
                intent.putExtra("mode", ChooseActivity.Mode.PHOTOPROFILE).putExtra("category_id", 2).putExtra("category_name", "My hobby");
                return R.id.photoprofile_choose_grid;
            case "PhotoprofileEditActivity":
                return R.id.photoprofile_listview;
            case "ChooseFriendActivity":
                return R.id.choose_wish_listView;
            case "ChooseWishActivity":
                intent.putExtra("instagramId", 1003).putExtra("username", "boris").putExtra("fullname", "Boris Klein");
                return R.id.choose_wish_listView;
            case "BrowserActivity":
                intent.putExtra("instagramId", 1003).putExtra("username", "boris").putExtra("fullname", "Boris Klein").putExtra("wishId", 1L);
                return R.id.web;
            case "CommentActivity":
                intent.putExtra("text", "Join me").putExtra("mediaId", "boris1").putExtra("user_id", "1003");
                return R.id.editText_comment;
            case "PhotoDetailsActivity":
                Photo photo = new Photo(); // my profile stores my photos and opens the one tapped
                // The image URL points at the running server, so the pager can load it.
                photo.setStandard_resolution(server.url() + "img/anna1_std.png");
                photo.setLikeability(70);
                // Stored at position 0, which is the position the extras below open.
                ProfilePhotosDao.createPhoto(photo, 0);
                intent.putExtra("position", 0).putExtra("userId", 2L).putExtra("gender", 2);
                return R.id.photosViewPager;
            case "PrivateChatActivity":
                intent.putExtra("companionId", 3L).putExtra("userName", "Boris Klein").putExtra("online", 1);
                return R.id.messages_chat_list;
            case "AchievementActivity":
                boolean[] synced = {false}; // the badges screen syncs the badges and opens the one tapped
                // The callback may only set an effectively final local, so a one-element array
                // carries the flag to the until condition.
                BadgesDao.syncBadges(params -> synced[0] = true);
                // Waits for the synced badges, so that position 0 names a badge when the pager
                // opens.
                Idle.until(() -> synced[0]);
                intent.putExtra("position", 0);
                return R.id.achievement_view_pager;
            case "DemoFindMatchActivity":
                // DEMO mode is the only extra this screen gets.
                intent.putExtra("mode", ProfileFragment.MODE.DEMO);
                return R.id.voteButton;
            case "ProfileActivity":
                intent.putExtra("userId", 3L).putExtra("userName", "boris").putExtra("userAge", 27).putExtra("userCity", "Berlin");
                return R.id.voteButton;
            case "PopularActivity":
                return R.id.messageToast;
            default:
                return 0;
        }
    }
}
