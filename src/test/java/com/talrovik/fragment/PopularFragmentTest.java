package com.talrovik.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.activity.stub.PopularActivity;
import com.talrovik.activity.stub.ProfileActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

/** Top-100: PopularFragment in the main screen and in PopularActivity. */
public class PopularFragmentTest extends AppTest {

    /**
     * Anna opens the top-100 from the left menu once find match shows: the liked looks of Anna, Clara and
     * Dmitri, one like each.
     */
    public static ListView openTop100() {
        Activity main = App.launch();
        ProfileFragmentTest.shows(main, "Boris Klein");
        main.findViewById(R.id.leader_btn).performClick();
        final ListView list = (ListView) main.findViewById(R.id.rating);
        // There are three entries (Anna, Clara, Dmitri). More than one child means the rows are
        // laid out.
        Idle.until(() -> list.getAdapter().getCount() == 3 && list.getChildCount() > 1);
        return list;
    }

    /** The row of that user's look, if it is on the screen. */
    public static View row(ListView list, String name) {
        // Only rows laid out on screen are searched, so an off-screen user gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(text(list.getChildAt(i), R.id.username))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private boolean got(String request) {
        // The request is a regular expression matched against "METHOD path?query".
        return ProfileFragmentTest.count(server, request) > 0;
    }

    @Test
    public void theTop100ListsLikedLooksThatALikeCountsAndATapOpensTheProfile() {
        App.signIn(2, "anna", 1002);
        final ListView list = openTop100();
        assertTrue(got("GET /api/v3/top100/.*"));
        assertEquals("Popular", ((TextView) list.getRootView().findViewById(R.id.title)).getText().toString());
        final View clara = row(list, "Clara Wolf");
        assertEquals("Munich, 22 Years", text(clara, R.id.info));
        // Clara's look has one like before Anna likes it.
        assertEquals("1", text(clara, R.id.photoprofileLikesCounter));

        Idle.until(() -> clara.findViewById(R.id.likeButton).getVisibility() == View.VISIBLE);
        clara.findViewById(R.id.likeButton).performClick();
        // The counter and the button change at once, before the server answers.
        assertEquals("2", text(clara, R.id.photoprofileLikesCounter));
        assertTrue(clara.findViewById(R.id.likeButton).isSelected());
        Idle.until(() -> got("POST /api/v3/user/4/photos/\\d+/like/.*"));

        // a like the server does not take is taken back
        list.setSelection(2);
        Idle.until(() -> row(list, "Dmitri Orlov") != null);
        final View dmitri = row(list, "Dmitri Orlov");
        Idle.until(() -> dmitri.findViewById(R.id.likeButton).getVisibility() == View.VISIBLE);
        server.stop();
        dmitri.findViewById(R.id.likeButton).performClick();
        // The counter goes up at once, then drops back to 1 when the request fails.
        assertEquals("2", text(dmitri, R.id.photoprofileLikesCounter));
        Idle.until(() -> "1".equals(text(dmitri, R.id.photoprofileLikesCounter)));
        assertFalse(dmitri.findViewById(R.id.likeButton).isSelected());

        row(list, "Clara Wolf").findViewById(R.id.popularItemFooter).performClick();
        Activity profile = App.next();
        assertTrue(profile instanceof ProfileActivity);
        assertEquals(4, profile.getIntent().getLongExtra("userId", 0));
        assertEquals(ProfileFragment.PreviousScreen.TOP_100, profile.getIntent().getSerializableExtra("previousScreen"));
    }

    @Test
    public void theTop100OfAUserScrollsToTheLookOrShowsTheServers404Message() {
        // a phone in touch mode, as a tapped one is: a list scrolled before its window shows keeps the position
        // (Robolectric's window starts out of touch mode, which resets it when the answer comes that early)
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        App.signIn(2, "anna", 1002);
        // as a "Clara is in the top-100" news item opens it, for her look clara1 (photo 109 of the seed)
        Intent clara = new Intent(RuntimeEnvironment.getApplication(), PopularActivity.class);
        clara.putExtra("userId", 4L);
        clara.putExtra("photoId", 109L);
        clara.putExtra("fromNews", true);
        final ListView list = (ListView) App.open(clara).findViewById(R.id.rating);
        // The kept position puts Clara's row at the top of the list.
        Idle.until(() -> list.getAdapter().getCount() == 3 && row(list, "Clara Wolf") == list.getChildAt(0));
        assertTrue(got("GET /api/v3/top100user/4/.*"));

        // as a "you are in the top-100" news item opens it, for Boris who has no liked look
        Intent news = new Intent(RuntimeEnvironment.getApplication(), PopularActivity.class);
        news.putExtra("userId", 3L);
        news.putExtra("photoId", 0L);
        news.putExtra("fromNews", true);
        final Activity popular = App.open(news);
        // The server has no top-100 look for Boris. The app shows the no-longer-in-popular toast
        // and hides the progress.
        Idle.until(() -> popular.getString(R.string.user_is_no_longer_in_popular).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(got("GET /api/v3/top100user/3/.*"));
        assertEquals(View.GONE, popular.findViewById(R.id.progress).getVisibility());
    }

    @Test
    public void aLookThatFailsAfterItsRowMovedOnLeavesThatRowsLook() {
        App.signIn(2, "anna", 1002);
        final ListView list = openTop100();
        final View first = list.getChildAt(0);
        Idle.until(() -> first.findViewById(R.id.likeButton).getVisibility() == View.VISIBLE);
        // with the server down, the row starts loading the third look, then scrolls back to its first look before that load fails
        server.stop();
        // The row starts loading the third look, then shows the first look again.
        list.getAdapter().getView(2, first, list);
        list.getAdapter().getView(0, first, list);
        Idle.settle();
        ImageView photo = (ImageView) first.findViewById(R.id.photo);
        // The failed load of the third look must not put reload_image into the row that now shows
        // the first look.
        assertNotEquals(R.drawable.reload_image, shadowOf(photo.getDrawable()).getCreatedFromResId());
    }
}
