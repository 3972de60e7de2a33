/*
 * Tests the private chat opened from the first row of the chats list: loading and syncing messages
 * by last id, sending through MessageResendService, a blocked answer, an expired session, empty
 * text, and a new intent arriving on top. The @Before signs in and opens the chat. Tests that send
 * build the service themselves, and in the pending-message test it is built only after the send,
 * so the message waits until then; @After destroys whichever service was created. Other accounts
 * act through Remote to post messages or block, and shown and timeOf read what the chat list
 * currently renders.
 */
package com.talrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Remote;
import com.talrovik.service.MessageResendService;
import com.talrovik.view.PullToRefreshList;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Clara's chat with Dmitri, opened from the chats list. */
public class PrivateChatActivityTest extends AppTest {
    /**
     * Built only by the tests that send; it stays null otherwise, which close checks.
     */
    private ServiceController<MessageResendService> service;
    private PrivateChatActivity chat;

    @Before
    public void openTheChat() {
        App.signIn(4, "clara", 1004);
        MainActivity main = (MainActivity) App.launch();
        ListView dialogs = ((PullToRefreshList) main.findViewById(R.id.list)).getListView();
        // The chats list fills asynchronously; the first row's highlight view is what opens the
        // chat.
        Idle.until(() -> dialogs.getChildCount() > 0);
        dialogs.getChildAt(0).findViewById(R.id.highlight).performClick();
        chat = (PrivateChatActivity) App.next();
    }

    @After
    public void close() {
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void theMessagesShowAndSyncByLastId() {
        Idle.until(() -> shown().contains("Hi Clara! Nice photos."));
        // The first row is the mutual-like notice, above the messages.
        assertEquals(chat.getString(R.string.you_liked_each_other), shown().get(0));
        // The first sync asks for every message with last_id=0.
        assertTrue(server.requests.contains("GET /api/v3/pm/5/?session_id=s-clara&token=t-clara&last_id=0"));

        // The greedy leading .* makes the regex keep the digits of the last message_id in the
        // response, which the chat should sync from next; with no match, replaceAll returns the
        // text unchanged.
        String lastId = Remote.call("dmitri", "GET", "v3/pm/4/", null).replaceAll(".*\"message_id\":(\\d+).*", "$1");
        // %3F is the URL-encoded question mark, so the message posted is "Coffee?".
        Remote.call("dmitri", "POST", "v3/pm/4/", "message=Coffee%3F");
        // The new-message broadcast starts a sync, which must now ask from that last id instead of
        // 0.
        chat.sendBroadcast(new Intent("com.talrovik.ON_NEW_MESSAGE_ACTION"));
        Idle.until(() -> shown().contains("Coffee?"));
        assertTrue(server.requests.contains("GET /api/v3/pm/5/?session_id=s-clara&token=t-clara&last_id=" + lastId));
    }

    @Test
    public void aSentMessageIsPendingUntilTheServicePostsIt() {
        Idle.until(() -> shown().contains("Hi Clara! Nice photos."));
        send("Hello Dmitri");
        Idle.until(() -> shown().contains("Hello Dmitri"));
        // Until the service posts it, a pending message shows the sending label in place of its
        // time.
        assertEquals(chat.getString(R.string.sending___), timeOf("Hello Dmitri"));

        // the service (here started only now) sends what is pending
        service = Robolectric.buildService(MessageResendService.class).create();
        // Once built, the service posts the pending message, and the label then changes to a time.
        Idle.until(() -> server.requests.contains("POST /api/v3/pm/5/?session_id=s-clara&token=t-clara"));
        Idle.until(() -> !chat.getString(R.string.sending___).equals(timeOf("Hello Dmitri")));
        assertTrue(Remote.call("dmitri", "GET", "v3/pm/4/", null).contains("Hello Dmitri"));
    }

    @Test
    public void aBlockedAnswerRemovesTheMessage() {
        service = Robolectric.buildService(MessageResendService.class).create();
        Idle.until(() -> shown().contains("Hi Clara! Nice photos."));
        // The other account's DELETE on this user makes the server refuse the next message as
        // blocked.
        Remote.call("dmitri", "DELETE", "v3/users/4/", null);
        send("Still there?");
        // The refusal toasts user_blocked_you; the message is then removed from the list and never
        // reaches the other side.
        Idle.until(() -> chat.getString(R.string.user_blocked_you).equals(ShadowToast.getTextOfLatestToast()));
        Idle.until(() -> !shown().contains("Still there?"));
        assertFalse(Remote.call("dmitri", "GET", "v3/pm/4/", null).contains("Still there?"));
    }

    @Test
    public void anEmptyMessageIsNotSent() {
        service = Robolectric.buildService(MessageResendService.class).create();
        EditText edit = chat.findViewById(R.id.editChatMessage);
        edit.setText("   ");
        // Whitespace alone disables send; the forced click must still only toast and post nothing.
        assertFalse(chat.findViewById(R.id.sendButton).isEnabled());
        chat.findViewById(R.id.sendButton).performClick();
        Idle.until(() -> chat.getString(R.string.empty_message_message).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(requests().stream().noneMatch(r -> r.startsWith("POST /api/v3/pm/")));
    }

    @Test
    public void aChatStartedOnTopOfThisOneOpensForItsCompanion() {
        // the chat is singleTop: a chat started while it is on top (here the support chat, as the rate dialog starts it) comes as a new intent
        chat.onNewIntent(new Intent(chat, PrivateChatActivity.class).putExtra("companionId", 1L)
                .putExtra("userName", "HotYooToo Support").putExtra("isCompanionFemale", false).putExtra("support", true));
        // The new intent finishes this chat and starts one for companion 1.
        assertTrue(chat.isFinishing());
        Activity support = App.next();
        // The title is the userName extra in upper case.
        assertEquals("HOTYOOTOO SUPPORT", ((TextView) support.findViewById(R.id.title)).getText().toString());
        // The new chat loads the messages of companion 1.
        Idle.until(() -> requests().stream().anyMatch(r -> r.startsWith("GET /api/v3/pm/1/")));
    }

    /**
     * Types into the message box and taps send, as a user would.
     */
    private void send(String text) {
        ((EditText) chat.findViewById(R.id.editChatMessage)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    /** The message texts in the chat list, top to bottom. */
    private List<String> shown() {
        List<String> texts = new ArrayList<String>();
        ListView list = chat.findViewById(R.id.messages_chat_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.chatMessage);
            // Rows without a chatMessage view are skipped; only visible children are read.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Returns the time label of the first visible row whose text equals the message, or null when
     * none is shown.
     */
    private String timeOf(String message) {
        ListView list = chat.findViewById(R.id.messages_chat_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView text = row.findViewById(R.id.chatMessage);
            if (text != null && text.getText().toString().equals(message)) {
                return ((TextView) row.findViewById(R.id.messageTime)).getText().toString();
            }
        }
        return null;
    }

    @Test
    public void anExpiredSessionKeepsThePendingMessageForTheNextSignIn() {
        Idle.until(() -> shown().contains("Hi Clara! Nice photos."));
        send("See you at eight");
        Idle.until(() -> shown().contains("See you at eight"));
        // the session expires before the service sends the message: the server refuses it, the app asks to sign in
        App.signIn(4, "gone", 1004);
        service = Robolectric.buildService(MessageResendService.class).create();
        // The refused post sends the app back to Welcome.
        assertTrue(App.next() instanceof WelcomeActivity);
        Idle.settle();
        // After settling, the toast must not be the block message: a refused session is not a
        // block.
        assertFalse(chat.getString(R.string.user_blocked_you).equals(ShadowToast.getTextOfLatestToast()));

        App.signIn(4, "clara", 1004);
        // After a valid sign-in, the send broadcast makes the service retry, and the kept message
        // reaches the other side.
        chat.sendBroadcast(new Intent("com.talrovik.ON_SEND_MESSAGE_ACTION"));
        Idle.until(() -> Remote.call("dmitri", "GET", "v3/pm/4/", null).contains("See you at eight"));
    }
}
