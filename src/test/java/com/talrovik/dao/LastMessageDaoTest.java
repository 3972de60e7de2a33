package com.talrovik.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.UrlConstants;
import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.dto.Message;
import com.talrovik.util.HornUtils;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class LastMessageDaoTest extends AppTest {

    @Test
    public void dialogsSyncStoresLastMessagesAndCountsUnread() {
        App.signIn(4, "clara", 1004);  // dmitri wrote to clara
        // After the sync, one dialog has unread messages.
        assertEquals(1, syncThenCount());
        List<Message> dialogs = LastMessageDao.getLastMessages();
        assertEquals(1, dialogs.size());
        assertEquals(5, dialogs.get(0).getUser_id());
        assertEquals("Hi Clara! Nice photos.", dialogs.get(0).getMessage());
        assertTrue(dialogs.get(0).isIncoming());
        assertEquals(1, dialogs.get(0).getNew_count());
        // the chats list shows the companion stored with the dialog
        assertEquals("Dmitri Orlov", UserDao.getUserById(5).getFullName());
    }

    @Test
    public void aNewMutualShowsYouLikedEachOtherAndADialogDeletedElsewhereGoes() {
        App.signIn(2, "anna", 1002);   // boris voted anna hot; now anna votes boris hot
        final boolean[] done = new boolean[1];
        // A hot vote on Boris, user 3. Only onSuccess marks it done.
        HornUtils.vote(true, 3, null, false, callback(() -> done[0] = true));
        Idle.until(() -> done[0]);
        // The new mutual shows up as a dialog with the stock "liked each other" text.
        assertEquals(1, syncThenCount());
        Message dialog = LastMessageDao.getLastMessageByUserId(3);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.you_liked_each_other), dialog.getMessage());

        done[0] = false;
        // Deletes the dialog on the server directly, without going through the DAO.
        Request.deleteResource("v3/pm/3/", new HashMap<String, Object>(), callback(() -> done[0] = true));
        Idle.until(() -> done[0]);
        // The sync then removes the dialog from the local store too.
        assertEquals(0, syncThenCount());
        assertEquals(0, LastMessageDao.getLastMessages().size());
        String sync = server.requests.get(server.requests.size() - 1);
        // The last sync asked only for changes since the stored revision, and still dropped the
        // deleted dialog.
        assertTrue(sync, sync.startsWith("GET /api/v3/pm/?") && sync.contains("&updated="));
    }

    @Test
    public void aSyncWhoseReplyCouldNotBeReadIsFetchedAgain() throws Exception {
        App.signIn(4, "clara", 1004);  // dmitri wrote to clara
        // one reply carries the revision but not the dialogs
        HttpServer backend = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        backend.createContext("/", exchange -> {
            // The reply has a result and a revision but no dialogs field.
            byte[] bytes = "{\"result\":\"ok\",\"updated\":1000}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        backend.start();
        UrlConstants.host = "http://127.0.0.1:" + backend.getAddress().getPort() + "/api/";
        // Nothing readable came back, so no dialog has unread messages.
        assertEquals(0, syncThenCount());
        backend.stop(0);
        UrlConstants.host = server.url() + "api/";
        // The dialog still arrives from the real server after the reply that carried revision
        // 1000.
        assertEquals(1, syncThenCount());
    }

    @Test
    public void noUnreadMessagesIsReportedOnlyAsAnErrorOnTheMainThread() {
        App.signIn(4, "clara", 1004);  // nothing synced yet: no unread dialog
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        LastMessageDao.getUnreadMessages(new LastMessageDao.ToastCallback() {
            @Override
            public void onSuccess(LastMessageDao.ToastMessage temp) {
                calls.add("toast " + temp.message);
            }

            @Override
            public void onError() {
                // Records whether onError ran on the main looper.
                calls.add(Looper.myLooper() == Looper.getMainLooper() ? "none" : "none, off the main thread");
            }
        });
        // The wait ends on either the main-thread error or a null toast. The assert then allows
        // only the error.
        Idle.until(() -> calls.contains("none") || calls.contains("toast null"));
        assertEquals(Collections.singletonList("none"), calls);
    }

    /** As the chats menu and the main screen's counter do: sync the dialogs, then count those with unread messages. */
    private static int syncThenCount() {
        final Object[][] count = new Object[1][];
        LastMessageDao.syncLastMessages(callback(() -> LastMessageDao.countMessages(params -> count[0] = params)));
        Idle.until(() -> count[0] != null);
        // The callback's first parameter is the count, boxed as an Integer.
        return (Integer) count[0][0];
    }

    private static RequestCallback callback(final Runnable then) {
        return new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                then.run();
            }

            // Errors are ignored, so a failed request never marks the wait as done.
            @Override
            public void onError(MobbError error) {
            }
        };
    }
}
