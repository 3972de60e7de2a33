/*
 * Runs the invite flow under Robolectric against the test server. invite() opens a profile, waits
 * for its state badge and taps it, and each test checks the activity that tap starts. One form
 * validates its text, posts a comment and then records the invite; the other, a browser, finishes
 * only when its page loads the comment-adding resource. Each test posts the hot vote through
 * Remote before signing in and launching, as the helper expects. Results are read from toasts, the
 * recorded request log and the user's invite_status fetched back from the server.
 */
package com.talrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Remote;
import com.talrovik.activity.stub.ProfileActivity;
import com.talrovik.util.InviteHandler;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Inviting a user who never joined: CommentActivity (Instagram comment), or BrowserActivity's invite path. */
public class InviteTest extends AppTest {

    /** Opens the profile of a user voted hot as the hotbook does, and taps its "Invite". */
    private static Activity invite(Activity main, long userId) {
        Activity profile = App.open(new Intent(main, ProfileActivity.class).putExtra("userId", userId));
        TextView state = profile.findViewById(R.id.state_ic);
        // The badge is filled in asynchronously, so its label is read only once it has become
        // visible.
        Idle.until(() -> state.getVisibility() == View.VISIBLE);
        assertEquals("Invite", state.getText().toString());
        state.performClick();
        // App.next returns the activity the tap started: in these tests the comment form for user
        // 6 and the browser for user 7.
        return App.next();
    }

    @Test
    public void borisInvitesEvaWithAComment() throws Exception {
        // The vote is made before sign-in so the profile the app fetches later already reflects
        // it.
        Remote.call("boris", "POST", "v3/horn/6/hot/", null); // what his app did earlier
        App.signIn(3, "boris", 1003);
        Activity comment = invite(App.launch(), 6);

        EditText text = comment.findViewById(R.id.editText_comment);
        // The form opens prefilled with a default invitation text.
        assertEquals("Hi! I like you on Talrovik. Join me there!", text.getText().toString());
        // Whitespace-only text must be refused with a toast, and nothing is sent; the real text is
        // then set on the same form.
        text.setText("  ");
        comment.findViewById(R.id.button_send_comment).performClick();
        assertEquals("Please enter some text", ShadowToast.getTextOfLatestToast());
        text.setText("Join me, Eva!");
        comment.findViewById(R.id.button_send_comment).performClick();

        // The form finishes after the send; waiting for that lets the asynchronous requests
        // complete before the log is read.
        Idle.until(comment::isFinishing);
        assertEquals("Comment posted", ShadowToast.getTextOfLatestToast());
        String requests = String.join("\n", requests());
        // The joined log doubles as the failure message, so a failure shows every request; the
        // comment POST must come before the invite POST.
        assertTrue(requests, requests.indexOf("POST /api/v3/comments/") < requests.indexOf("POST /api/v3/user/6/invite/"));
        // The server's own user record is read back, and its invite_status must be 0 after the
        // flow.
        assertEquals(0, new JSONObject(Remote.call("boris", "GET", "v3/users/6/", null)).getJSONObject("user").getInt("invite_status"));
    }

    @Test
    public void aCommentThatIsNotPostedSaysSoAndStays() {
        App.signIn(3, "boris", 1003);
        Activity main = App.launch();
        // InviteHandler.invite is called directly with a page on the test server, skipping the
        // profile; the comment form it starts is picked up next.
        InviteHandler.invite(main, 1, server.url() + "instagram/p/eva1/", "eva1", "6");
        Activity comment = App.next();
        Idle.settle(); // main's own requests are answered first: their errors would toast over the comment's
        // With the server stopped, the send fails at the connection level.
        server.stop();
        comment.findViewById(R.id.button_send_comment).performClick();
        // A failed post only toasts; the form must stay open.
        Idle.until(() -> "Comment was not posted".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(comment.isFinishing());
    }

    @Test
    public void annaInvitesFelixOnInstagramWeb() throws Exception {
        Remote.call("anna", "POST", "v3/horn/7/hot/", null);
        App.signIn(2, "anna", 1002);
        Activity browser = invite(App.launch(), 7);

        WebView web = browser.findViewById(R.id.web);
        // The browser starts on the sign-in URL, not on the photo page.
        assertEquals("https://instagr.am/accounts/login/", shadowOf(web).getLastLoadedUrl());
        // the pages' events, as Instagram's sign-in, the photo page and the posted comment give them
        WebViewClient client = shadowOf(web).getWebViewClient();
        // a page that fails to load, then the sign-in page, gone back to, loading fine
        client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_RESET", "https://instagr.am/accounts/password/reset/");
        // An error for a different URL, then a normal start and finish of the sign-in page, must
        // leave the WebView visible.
        client.onPageStarted(web, "https://instagr.am/accounts/login/", null);
        client.onPageFinished(web, "https://instagr.am/accounts/login/");
        assertEquals(View.VISIBLE, web.getVisibility());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://instagram.com/")); // the photo page instead
        String photo = shadowOf(web).getLastLoadedUrl();
        // The photo page the browser switches to is served by the test server, so its URL is built
        // from server.url().
        assertEquals(server.url() + "instagram/p/felix1/", photo);
        client.onPageFinished(web, photo);
        client.onLoadResource(web, "https://instagram.com/static/bundles/comments.js"); // before the comment is posted
        assertFalse(browser.isFinishing());
        // Only a resource on the comment-add path finishes the browser and toasts success; the
        // script load from the same host above did not.
        client.onLoadResource(web, "https://instagram.com/web/comments/1/add/");
        client.onLoadResource(web, "https://instagram.com/web/comments/1/add/"); // the page loads it once more
        // The repeated add load must not cause a second invite; the count at the end checks this.
        assertTrue(browser.isFinishing());
        assertEquals("Invite sent", ShadowToast.getTextOfLatestToast());

        // The invite is sent in the background after the browser finishes, so the server record is
        // polled until invite_status is 0.
        Idle.until(() -> new JSONObject(Remote.call("anna", "GET", "v3/users/7/", null)).getJSONObject("user").getInt("invite_status") == 0);
        // Settling first lets any further queued request run, so a duplicate invite would show in
        // the count.
        Idle.settle();
        assertEquals(1, requests().stream().filter(r -> r.startsWith("POST /api/v3/user/7/invite/")).count());
    }
}
