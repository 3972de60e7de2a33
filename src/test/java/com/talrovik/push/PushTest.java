/*
 * Signs in as Clara, runs LauncherActivity, then builds Main from the intent the launcher started,
 * so each test begins with Main set up as the app opens it. Pushes are sent as broadcasts on the
 * GCM receive action to the app's package. push sets a full set of sender extras; pushAbout sets
 * only recipient, type, alert and user id. Tests check what Main shows while it is open and the
 * notifications posted while it is stopped. They also check which screen each notification's
 * intent opens when fed back to the same controller. tap finds a notification by its content text
 * and returns the intent saved in its content PendingIntent.
 */
package com.talrovik.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Remote;
import com.talrovik.activity.LauncherActivity;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.PrivateChatActivity;
import com.talrovik.fragment.BadgesFragment;
import com.talrovik.fragment.HotbookFragment;
import com.talrovik.view.BadgeSplashDialog;
import com.talrovik.view.TutorialDialog;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Push messages for Clara: GCM registration on Main's start, pushes as GCM delivers them, and their notifications. */
public class PushTest extends AppTest {
    /**
     * Created in launch() and shared by every test, which drives its lifecycle and feeds it new
     * intents.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void launch() {
        App.signIn(4, "clara", 1004);
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // The launcher ends by starting Main. The wait holds until that start is queued, and Main
        // is then built with the same intent.
        Idle.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
    }

    @Test
    public void mainRegistersTheDeviceOnce() {
        // Registration is sent once Main has started.
        Idle.until(() -> server.requests.contains("POST /api/v3/user/devices/android/?session_id=s-clara&token=t-clara"));
        // a registration that is known is not sent again
        Robolectric.buildActivity(MainActivity.class).setup();
        // The second feed request shows that the second Main has run. The registration count stays
        // at 1, so it was not sent again.
        Idle.until(() -> requests().stream().filter(r -> r.startsWith("GET /api/v3/feed/")).count() >= 2);
        assertEquals(1, requests().stream().filter(r -> r.startsWith("POST /api/v3/user/devices/android/")).count());
    }

    @Test
    public void aMessageWhileTheAppIsOpenShowsAnInAppToastThatOpensTheChat() {
        MainActivity screen = main.get();
        // on a screen without the toast, Main shows it when the user comes back
        main.pause();
        // A chat screen opens over the paused Main and the push arrives there. Main shows the
        // toast only once it is resumed.
        ActivityController<PrivateChatActivity> other = Robolectric.buildActivity(PrivateChatActivity.class,
                new Intent().putExtra("companionId", 1L).putExtra("userName", "Support")).setup();
        // Type "1" to recipient "4" is a chat message for Clara. push sets the sender as user 5,
        // Dmitri.
        push("1", "4", "Dmitri Orlov: Coffee?", "Coffee?");
        other.pause().stop().destroy();
        main.resume();
        assertEquals("Dmitri Orlov", ((TextView) screen.findViewById(R.id.name)).getText().toString());
        assertEquals("Coffee?", ((TextView) screen.findViewById(R.id.message)).getText().toString());
        // on Main it shows at once
        push("1", "4", "Dmitri Orlov: Still there?", "Still there?");
        // A second message while Main is resumed turns the toast into a count of 2.
        assertEquals("2 new messages", ((TextView) screen.findViewById(R.id.message)).getText().toString());

        screen.findViewById(R.id.messageToastLayout).performClick();
        Intent chat = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrivateChatActivity.class.getName(), chat.getComponent().getClassName());
        // companionId 5 is the user_id extra that push sets.
        assertEquals(5L, chat.getLongExtra("companionId", 0));
    }

    @Test
    public void aLikeOrABadgeWhileTheAppIsOpenIsShownAtOnce() {
        MainActivity screen = main.get();
        // Waits for registration so the pushes arrive after Main's setup.
        Idle.until(() -> server.requests.contains("POST /api/v3/user/devices/android/?session_id=s-clara&token=t-clara"));
        TextView fans = screen.findViewById(R.id.fansCount);
        // Boris votes hot on Clara through the server. The type "2" push then makes Main show a
        // fans count of 1.
        Remote.call("boris", "POST", "v3/horn/4/hot/", "rate=1");
        push("2", "4", "", null);
        Idle.until(() -> fans.getVisibility() == View.VISIBLE);
        assertEquals("1", fans.getText().toString());
        // The badge push, type "19", leads to a badges request.
        push("19", "4", "You got the First Spark badge", null);
        Idle.until(() -> server.requests.contains("GET /api/v3/badges/?session_id=s-clara&token=t-clara"));
        if (ShadowDialog.getLatestDialog() instanceof TutorialDialog) {
            ShadowDialog.getLatestDialog().dismiss(); // the badge waits behind the first run's tutorial
        }
        Idle.until(() -> ShadowDialog.getLatestDialog() instanceof BadgeSplashDialog);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // While the app is open, neither push posts a notification.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void pushesWhileTheAppIsClosedShowNotificationsThatOpenTheirScreens() {
        // Main is stopped, so the pushes below become notifications.
        main.pause().stop();
        push("1", "4", "Dmitri Orlov: Coffee?", "Coffee?");
        push("2", "4", "", null);
        push("3", "4", "", null);
        push("19", "4", "You got the First Spark badge", null);
        // Recipient "5" is not Clara, so this push posts nothing: five pushes give four
        // notifications.
        push("1", "5", "Clara Wolf: Hi", "Hi");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(4, shadowOf(manager).size());

        Intent message = tap(manager, "Dmitri Orlov: Coffee?");
        // The fan and mutual notifications carry the app's own texts, since their alerts were
        // empty.
        Intent fan = tap(manager, "You have 1 new fan!");
        Intent mutual = tap(manager, "You have 1 new mutual likes!");
        Intent badge = tap(manager, "You got the First Spark badge");

        // a tap brings back the app on the screen the push names
        main.newIntent(fan).restart().resume();
        assertTrue(main.get().getCurrentFragment() instanceof HotbookFragment);
        main.pause().stop().newIntent(badge).restart().resume();
        assertTrue(main.get().getCurrentFragment() instanceof BadgesFragment);
        main.pause().stop().newIntent(mutual).restart().resume();
        assertTrue(main.get().getCurrentFragment() instanceof HotbookFragment);
        // a message's tap opens the chats over Find match
        main.pause().stop().newIntent(message).restart().resume();
        DrawerLayout drawer = main.get().getDrawer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the drawer's slide runs its course
        drawer.computeScroll(); // as the next frames do: the slide ends, then the drawer settles open
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(drawer.isDrawerOpen(Gravity.END));
        // after the app was closed for good, the chats open in a new Main
        main.pause().stop().destroy();
        // Once Main is destroyed, the same message intent opens a new Main with the chats drawer
        // open.
        assertTrue(((MainActivity) App.open(message)).getDrawer().isDrawerOpen(Gravity.END));
    }

    /** Delivers a push as GCM does: a broadcast with string extras to the app's receiver. */
    private static void push(String type, String recipient, String alert, String message) {
        // The category and package limit the broadcast to the app's own receiver.
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.talrovik").setPackage("com.talrovik");
        intent.putExtra("recipient_id", recipient);
        intent.putExtra("type", type);
        intent.putExtra("alert", alert);
        intent.putExtra("message", message);
        intent.putExtra("user_id", "5");
        intent.putExtra("full_name", "Dmitri Orlov");
        intent.putExtra("avatar", "");
        intent.putExtra("sex", "1");
        intent.putExtra("online", "1");
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Idle.until(() -> true);
    }

    /** The intent that tapping the notification with this text starts. */
    private static Intent tap(NotificationManager manager, String text) {
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            if (text.equals(shadowOf(notification).getContentText().toString())) {
                // The saved intent is the one a tap on the notification would start.
                return shadowOf(notification.contentIntent).getSavedIntent();
            }
        }
        // Fails with the missing text when no notification matches.
        throw new AssertionError("no notification " + text);
    }

    @Test
    public void eachLikedOrInvitedNotificationOpensItsOwnUser() {
        main.pause().stop();
        // Types "6" and "7" with the user_id of the user each notification is about.
        pushAbout("6", "5", "Dmitri Orlov liked you");
        pushAbout("7", "3", "Boris Klein joined, whom you invited");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(5L, tap(manager, "Dmitri Orlov liked you").getLongExtra("userId", 0));
        assertEquals(3L, tap(manager, "Boris Klein joined, whom you invited").getLongExtra("userId", 0));
        // a second liked push takes the first one's place
        pushAbout("6", "3", "Boris Klein liked you");
        // The liked notification now carries user 3, and the test no longer looks for Dmitri's
        // text.
        assertEquals(3L, tap(manager, "Boris Klein liked you").getLongExtra("userId", 0));
    }

    /** Delivers a liked or invited push for Clara about the user with this id. */
    private static void pushAbout(String type, String userId, String alert) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.talrovik").setPackage("com.talrovik");
        intent.putExtra("recipient_id", "4").putExtra("type", type).putExtra("alert", alert).putExtra("user_id", userId);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        Idle.until(() -> true);
    }
}
