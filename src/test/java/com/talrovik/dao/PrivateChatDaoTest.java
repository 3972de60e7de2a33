/*
 * Checks chat syncing with one companion against the stored messages and the dialog list.
 * syncThenList syncs, then reads the stored messages inside the sync's callback, so each call
 * reflects what that sync stored. lastRequest returns the newest recorded request, which shows the
 * last_id the sync sent.
 */
package com.talrovik.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sydaro.connect.MobbError;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.dto.Message;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.junit.Test;

public class PrivateChatDaoTest extends AppTest {

    @Test
    public void chatSyncStoresMessagesAndClearsTheDialogsUnreadCount() {
        App.signIn(4, "clara", 1004);  // dmitri wrote to clara
        List<Message> chat = syncThenList(5);
        assertEquals(1, chat.size());
        assertEquals("Hi Clara! Nice photos.", chat.get(0).getMessage());
        assertTrue(chat.get(0).isIncoming());
        assertEquals(1, PrivateChatDao.countMessages(5));
        Message dialog = LastMessageDao.getLastMessageByUserId(5);
        assertEquals("Hi Clara! Nice photos.", dialog.getMessage());
        // Syncing the chat clears the dialog's new count to 0.
        assertEquals(0, dialog.getNew_count());

        // the next sync asks only for messages after the last one, and stores none twice
        assertEquals(1, syncThenList(5).size());
        assertEquals(1, PrivateChatDao.countMessages(5));
        // The second sync sends the id of the last stored message and stores no duplicate, so the
        // count stays at 1.
        assertTrue(lastRequest(), lastRequest().endsWith("&last_id=" + chat.get(0).getMessage_id()));
    }

    @Test
    public void anOutgoingMessageIsFetchedAgainUntilRead() throws Exception {
        App.signIn(5, "dmitri", 1005);
        // Dmitri's own message to clara starts with status 0.
        assertEquals(0, syncThenList(4).get(0).getStatus());

        // Clara reads the chat over HTTP with her own session, outside the app's account.
        HttpURLConnection claraReads = (HttpURLConnection) new URL(server.url() + "api/v3/pm/5/?session_id=s-clara&token=t-clara").openConnection();
        assertEquals(200, claraReads.getResponseCode());
        claraReads.disconnect();

        List<Message> chat = syncThenList(4);
        // The only message is outgoing and was unread, so the sync starts again from last_id=0 and
        // picks up its new status 2. Once the message is read, the next sync moves on to its id.
        assertTrue(lastRequest(), lastRequest().endsWith("&last_id=0"));
        assertEquals(1, chat.size());
        assertEquals(2, chat.get(0).getStatus());
        syncThenList(4);
        assertTrue(lastRequest(), lastRequest().endsWith("&last_id=" + chat.get(0).getMessage_id()));
    }

    private String lastRequest() {
        return server.requests.get(server.requests.size() - 1);
    }

    /** As the chat screen does: sync the chat, then show the stored messages. */
    private static List<Message> syncThenList(final long companionId) {
        // A one-slot holder filled by the getMessages callback. Errors are ignored, so the wait
        // ends only after a successful sync.
        final Object[][] list = new Object[1][];
        PrivateChatDao.syncMessages(new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                PrivateChatDao.getMessages(companionId, Integer.MAX_VALUE, 0, 20, params -> list[0] = params);
            }

            @Override
            public void onError(MobbError error) {
            }
        }, companionId);
        Idle.until(() -> list[0] != null);
        return (List<Message>) list[0][0];
    }
}
