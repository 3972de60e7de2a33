/*
 * Tests sending a secret wish from anna's Wishes tab, with the tutorial marked as shown. The first
 * test picks a followed user through search, picks and confirms a wish, and drives the browser's
 * page events. It then checks the sent wish under her wishes. The second test stops the server and
 * opens each step in turn, checking that each reports its own load error.
 */
package com.talrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.sydaro.app.MobbApp;
import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Creating a secret wish: Wishes → ChooseFriendActivity → ChooseWishActivity → confirm → BrowserActivity. */
public class CreateWishTest extends AppTest {
    private Activity main;

    @Before
    public void annaOnHerWishes() {
        App.signIn(2, "anna", 1002);
        // Written with commit, synchronously, before launch, so the app finds the flag already set
        // when it starts.
        RuntimeEnvironment.getApplication().getSharedPreferences(MobbApp.APP_PREF_NAME, 0).edit()
                .putBoolean("tutorial_shown", true).commit();
        main = App.launch();
        main.findViewById(R.id.wishes_btn).performClick();
    }

    @Test
    public void annaSendsEvaASecretWish() {
        main.findViewById(R.id.createWish).performClick();
        Activity friends = App.next();
        ListView list = friends.findViewById(R.id.choose_wish_listView);
        // The list is ready once all three users she follows are in it.
        Idle.until(() -> list.getAdapter().getCount() == 3);

        friends.findViewById(R.id.open_search_field).performClick();
        EditText search = friends.findViewById(R.id.et_search);
        // A search with no match shows the no-results text. Cancelling then restores all three
        // rows and hides that text.
        search.setText("nobody");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, friends.findViewById(R.id.noResultsText).getVisibility());
        friends.findViewById(R.id.searchCancel).performClick();
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(View.GONE, friends.findViewById(R.id.noResultsText).getVisibility());
        friends.findViewById(R.id.open_search_field).performClick();
        // Searching for Lind leaves a single row, eva's.
        search.setText("Lind");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(1, list.getAdapter().getCount());
        // Builds the row from the adapter so it can be read and clicked without a layout pass.
        View eva = list.getAdapter().getView(0, null, list);
        assertEquals("eva", ((TextView) eva.findViewById(R.id.friendName)).getText().toString());
        eva.findViewById(R.id.layout).performClick();

        Activity wishes = App.next();
        ListView wishList = wishes.findViewById(R.id.choose_wish_listView);
        Idle.until(() -> wishList.getAdapter().getCount() == 3);
        // Picks the second of the three wishes and confirms it in the dialog that opens.
        shadowOf(wishList).performItemClick(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.b_dialog_yes).performClick();

        Activity browser = App.next();
        WebView web = browser.findViewById(R.id.web);
        // The browser starts on Instagram's login page.
        Idle.until(() -> "https://instagr.am/accounts/login/".equals(shadowOf(web).getLastLoadedUrl()));
        // the pages' events, as Instagram's sign-in, the photo page and the posted comment give them
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Reporting the sign-in's redirect to instagram.com makes the screen load eva's photo page
        // on the server.
        client.shouldOverrideUrlLoading(web, "https://instagram.com/");
        String photo = shadowOf(web).getLastLoadedUrl();
        assertTrue(photo, photo.startsWith(server.url() + "instagram/p/eva"));
        client.onPageFinished(web, photo);
        // A load of a comment-add URL counts as the posted comment: the browser finishes and
        // toasts Wish sent.
        client.onLoadResource(web, "https://instagram.com/web/comments/1/add/");
        assertTrue(browser.isFinishing());
        assertEquals("Wish sent", ShadowToast.getTextOfLatestToast());

        // The wish is posted in the background, and the tab is reopened only after the POST has
        // reached the server.
        Idle.until(() -> requests().stream().anyMatch(r -> r.startsWith("POST /api/v3/wish/")));
        main.findViewById(R.id.home_btn).performClick();
        main.findViewById(R.id.wishes_btn).performClick();
        ExpandableListView answers = main.findViewById(R.id.expList);
        // The answers list has one group: the wish just sent, with its text and its recipient.
        Idle.until(() -> answers.getExpandableListAdapter().getGroupCount() == 1);
        View wish = answers.getExpandableListAdapter().getGroupView(0, false, null, answers);
        assertEquals("I think this one is hot:", ((TextView) wish.findViewById(R.id.wishText)).getText().toString());
        assertEquals("eva", ((TextView) wish.findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void withTheServerDownEachStepShowsItsError() {
        Idle.settle(); // main's own requests are answered first: their errors would toast over those of the steps
        server.stop();
        main.findViewById(R.id.createWish).performClick();
        Activity friends = App.next();
        // The spinner hides once the failed load has ended, and the latest toast carries its
        // error.
        Idle.until(() -> friends.findViewById(R.id.choose_friend_spinner).getVisibility() == View.GONE);
        assertEquals("Could not get the people you follow", ShadowToast.getTextOfLatestToast());

        // With the friends list empty, the next screens are opened directly, both for Instagram id
        // 1006.
        Activity wishes = App.open(new Intent(friends, ChooseWishActivity.class).putExtra("instagramId", 1006));
        Idle.until(() -> wishes.findViewById(R.id.choose_friend_spinner).getVisibility() == View.GONE);
        assertEquals("Could not get the people you follow", ShadowToast.getTextOfLatestToast());

        App.open(new Intent(wishes, BrowserActivity.class).putExtra("instagramId", 1006).putExtra("wishId", 1L));
        // The browser step reports its failure with the generic error toast.
        Idle.until(() -> "Some error. Please try again.".equals(ShadowToast.getTextOfLatestToast()));
    }
}
