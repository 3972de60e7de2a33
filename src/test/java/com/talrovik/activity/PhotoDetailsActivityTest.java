package com.talrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Remote;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

/** Photo details: the gallery of the user's own looks with the hot-o-meter. A tap on a look in My profile opens it on that look. */
public class PhotoDetailsActivityTest extends AppTest {

    /** The page of the pager that shows the look at that index. */
    private static View page(ViewPager pager, int look) {
        // Only pages the pager currently holds as children are searched.
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The tag must be a boxed Integer equal to the look index; a tag of any other type
            // never matches.
            if (Integer.valueOf(look).equals(pager.getChildAt(i).getTag())) {
                return pager.getChildAt(i);
            }
        }
        // Null when the pager has not created that page yet or has dropped it.
        return null;
    }

    @Test
    public void aTappedLookOpensTheGalleryOnItWithItsHotOMeter() throws JSONException {
        // Boris likes Anna's second look and Clara skips it: one of the two who saw it liked it
        long anna2 = new JSONObject(Remote.call("boris", "GET", "v3/users/2/", null)).getJSONArray("photos")
                .getJSONObject(1).getLong("photo_id");
        Remote.call("boris", "POST", "v3/user/2/photos/" + anna2 + "/like/", null);
        Remote.call("clara", "POST", "v3/user/2/photos/" + anna2 + "/skip/", null);
        App.signIn(2, "anna", 1002);
        // My profile shows Anna's looks: anna1 liked by Boris (100 %), anna2 (50 %) and anna3 not rated yet
        final Activity main = App.launch();
        main.findViewById(R.id.profile_btn).performClick();
        final GridView grid = (GridView) main.findViewById(R.id.gridView);
        // Three looks in the grid; the index of the tapped child becomes the look index in the
        // gallery.
        Idle.until(() -> grid.getChildCount() == 3);

        grid.getChildAt(1).performClick();
        Activity gallery = App.next();
        assertTrue(gallery instanceof PhotoDetailsActivity);
        assertEquals(gallery.getString(R.string.hot_o_meter), ((TextView) gallery.findViewById(R.id.title)).getText().toString());
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.photosViewPager);
        // Pager positions repeat the three looks, so the look index is the position modulo 3.
        assertEquals(1, pager.getCurrentItem() % 3);
        final View second = page(pager, 1);
        assertEquals(server.url() + "img/anna2_std.png", second.findViewById(R.id.photo).getTag());
        // One like out of two ratings gives 1 / 2 = 50%. The meter fills in after the page shows,
        // hence the wait.
        Idle.until(() -> "50%".equals(((TextView) second.findViewById(R.id.progressText)).getText().toString()));
        assertEquals(View.VISIBLE, second.findViewById(R.id.progressText).getVisibility());
        assertFalse(((TextView) second.findViewById(R.id.commentTitle)).getText().toString().isEmpty());

        pager.setCurrentItem(pager.getCurrentItem() - 1);
        final View first = page(pager, 0);
        assertEquals(server.url() + "img/anna1_std.png", first.findViewById(R.id.photo).getTag());
        Idle.until(() -> "100%".equals(((TextView) first.findViewById(R.id.progressText)).getText().toString()));

        // round the loop to the first look again, past the unrated third: its new page shows the hot-o-meter as well
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        // The third look has no ratings, so its hot-o-meter is hidden while its photo still loads.
        assertEquals(View.GONE, page(pager, 2).findViewById(R.id.hotometr).getVisibility());
        assertTrue(server.requests.contains("GET /img/anna3_std.png"));
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertEquals(0, pager.getCurrentItem() % 3);
        final View again = page(pager, 0);
        // Coming round the loop builds a fresh page for look 0 rather than reusing the one seen
        // before.
        assertTrue(again != first);
        Idle.until(() -> "100%".equals(((TextView) again.findViewById(R.id.progressText)).getText().toString()));
    }
}
