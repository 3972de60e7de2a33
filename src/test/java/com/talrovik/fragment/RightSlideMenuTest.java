/*
 * Drives the chats list in Main's right drawer while signed in as Clara or Dmitri. Tests launch,
 * pull the list to refresh, tap or long-press rows and pick actions from the row's menu. Each test
 * checks the list, toasts and dialogs, and the exact request lines the server recorded. Every test
 * except the last calls launchAs first, which sets the main field that row, list and pull read.
 * pull sends a drag made of raw touch events and waits until the header text is back to
 * pull_to_refresh.
 */
package com.talrovik.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Remote;
import com.talrovik.activity.MainActivity;
import com.talrovik.activity.PrivateChatActivity;
import com.talrovik.view.PullToRefreshList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The chats list in Main's right drawer. */
public class RightSlideMenuTest extends AppTest {
    /**
     * Set by launchAs; it stays null in a test that never calls it.
     */
    private MainActivity main;

    @Test
    public void pullToRefreshLoadsTheDialogsWithTheUnreadCounter() {
        launchAs(4, "clara", 1004);
        TextView counter = main.findViewById(R.id.newDialogsNavbarCounter);
        // The navbar counter of new dialogs reaches 1 once the launch's dialogs have loaded.
        Idle.until(() -> "1".equals(counter.getText().toString()));
        assertEquals("Dmitri Orlov", text(row(0), R.id.messageListViewItemName));
        assertEquals("Hi Clara! Nice photos.", text(row(0), R.id.messageListViewItemMessage));

        // Dmitri sends a new message through the server. Clara's row shows it only after a pull,
        // and its new counter then reads 2.
        Remote.call("dmitri", "POST", "v3/pm/4/", "message=Are+you+there%3F");
        pull();
        Idle.until(() -> "Are you there?".equals(text(row(0), R.id.messageListViewItemMessage)));
        assertEquals("2", text(row(0), R.id.newCounter));
        // The refresh asks for pm with session and token first and then an updated parameter.
        assertTrue(requests().stream().anyMatch(r -> r.startsWith("GET /api/v3/pm/?session_id=s-clara&token=t-clara&updated=")));

        // offline, the pull asks nothing and says why (what the launch asked for is done first)
        Idle.settle();
        // The network is cleared only after settle, and the log right after that, so any pm
        // request found below could only come from this pull.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        server.requests.clear();
        pull();
        Idle.until(() -> main.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(requests().stream().noneMatch(r -> r.startsWith("GET /api/v3/pm/")));
    }

    @Test
    public void aTapOpensTheChat() {
        launchAs(4, "clara", 1004);
        row(0).performClick();
        // The chat's title is the companion's name in upper case.
        assertEquals("DMITRI ORLOV", ((TextView) App.next().findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void deleteADialog() {
        launchAs(4, "clara", 1004);
        // The long press offers three actions in this order. pickAction indexes into them: 0
        // deletes, 1 blocks, 2 reports spam.
        assertArrayEquals(new CharSequence[] {"Delete dialog", "Block user", "Report spam"}, longPress(row(0)));
        pickAction(0);
        Idle.until(() -> list().getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.emptyText).getVisibility());
        // The delete names companion 5, Dmitri, in the path.
        assertTrue(server.requests.contains("DELETE /api/v3/pm/5/?session_id=s-clara&token=t-clara"));
        // the server keeps it deleted: a later pull does not bring it back
        pull();
        // Checked right after pull returns, because pull waits until loading has ended.
        assertEquals(0, list().getAdapter().getCount());
    }

    @Test
    public void blockAUser() {
        launchAs(4, "clara", 1004);
        longPress(row(0));
        pickAction(1);
        Idle.until(() -> list().getAdapter().getCount() == 0);
        assertEquals(main.getString(R.string.successful_block), ShadowToast.getTextOfLatestToast());
        // Blocking sends a user DELETE with is_report=false. The server then refuses Dmitri's
        // message to Clara with code 403.
        assertTrue(server.requests.contains("DELETE /api/v3/users/5/?session_id=s-clara&token=t-clara&is_report=false"));
        assertTrue(Remote.call("dmitri", "POST", "v3/pm/4/", "message=Hi").contains("\"code\":403"));
    }

    @Test
    public void reportSpam() {
        launchAs(5, "dmitri", 1005);
        longPress(row(0));
        pickAction(2);
        Idle.until(() -> list().getAdapter().getCount() == 0);
        // Reporting spam sends the same DELETE for Clara's id with is_report=true.
        assertTrue(server.requests.contains("DELETE /api/v3/users/4/?session_id=s-dmitri&token=t-dmitri&is_report=true"));
    }

    @Test
    public void theSupportChat() {
        launchAs(4, "clara", 1004);
        main.findViewById(R.id.supportButton).performClick();
        PrivateChatActivity support = (PrivateChatActivity) App.next();
        assertEquals("HOTYOOTOO SUPPORT", ((TextView) support.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, support.findViewById(R.id.down).getVisibility());
        ListView messages = support.findViewById(R.id.messages_chat_list);
        // Needs more than one row and checks only the second one for first_support_message.
        Idle.until(() -> messages.getChildCount() > 1
                && support.getString(R.string.first_support_message).equals(text(messages.getChildAt(1), R.id.chatMessage)));

        // a dialog with support offers only to delete it
        Remote.call("clara", "POST", "v3/pm/1/", "message=Help");
        pull();
        Idle.until(() -> list().getAdapter().getCount() == 2);
        // The test does not fix the row order, so the support row is picked by its name.
        View supportRow = text(row(0), R.id.messageListViewItemName).equals("HotYooToo Support") ? row(0) : row(1);
        assertArrayEquals(new CharSequence[] {"Delete dialog"}, longPress(supportRow));
    }

    /** Starts the app signed in as the seeded user and waits until the chats list shows its dialog. */
    private void launchAs(long userId, String name, int instagramId) {
        App.signIn(userId, name, instagramId);
        main = (MainActivity) App.launch();
        // Waits for at least one row so that row(0) can follow.
        Idle.until(() -> list().getChildCount() > 0);
    }

    private ListView list() {
        return ((PullToRefreshList) main.findViewById(R.id.list)).getListView();
    }

    private View row(int index) {
        // Holds only once the list has more than index children; an index the list never reaches
        // keeps the wait going.
        Idle.until(() -> list().getChildCount() > index);
        // Returns the highlight view inside the row, which is the view the tests click and
        // long-press.
        return list().getChildAt(index).findViewById(R.id.highlight);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Pulls the list down from its top by more than its header, lets go and waits until it is done loading. */
    private void pull() {
        PullToRefreshList pullList = main.findViewById(R.id.list);
        long now = SystemClock.uptimeMillis();
        // Goes down at y 10, moves in 30 px steps up to 600 and lifts at 600: a 590 px drag, all
        // with the same event time.
        pullList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int y = 30; y <= 600; y += 30) {
            pullList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, y, 0));
        }
        pullList.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 600, 0));
        TextView state = pullList.findViewById(R.id.pull_to_refresh_text);
        // If the header text never left pull_to_refresh, this wait ends at once.
        Idle.until(() -> main.getString(R.string.pull_to_refresh).equals(state.getText().toString()));
    }

    private static CharSequence[] longPress(View row) {
        row.performLongClick();
        // The items of the alert dialog the long press opened, in menu order.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
    }

    private static void pickAction(int index) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(index);
    }

    @Test
    public void chatsSyncedAfterTheAppClosedAreTakenWithoutAnError() {
        App.signIn(4, "clara", 1004);
        // Built through Robolectric rather than App.launch so the test holds the controller and
        // can destroy Main itself.
        ActivityController<MainActivity> closed = Robolectric.buildActivity(MainActivity.class).setup();
        Idle.settle();
        server.requests.clear();
        // The log is cleared first, so the pm request asserted below can only come from this other
        // screen's sync.
        closed.get().findViewById(R.id.leader_btn).performClick(); // another screen syncs the chats
        // Main is torn down before the sync's answer is handled.
        closed.pause().stop().destroy();
        Idle.settle();
        shadowOf(Looper.getMainLooper()).idle(); // the sync's answer, which its background task posted as it ended
        // A pm request proves the sync ran. The log check then shows that the answer reached no
        // callback that logged under LastMessageDao.
        assertTrue(requests().stream().anyMatch(r -> r.startsWith("GET /api/v3/pm/")));
        // the chats' sync logs what its screen's callback throws
        assertFalse(ShadowLog.getLogs().stream().anyMatch(log -> String.valueOf(log.tag).endsWith("LastMessageDao")));
    }
}
