package com.talrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Photo details: the gallery of the user's own looks with the hot-o-meter. Nothing in the app opens it yet. */
public class PhotoDetailsActivityTest extends AppTest {

    /** The page of the pager that shows the look at that index. */
    private static View page(ViewPager pager, int look) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (Integer.valueOf(look).equals(pager.getChildAt(i).getTag())) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void theGalleryPagesThroughTheLooksWithTheirHotOMeter() {
        App.signIn(2, "anna", 1002);
        // My profile stores Anna's looks: anna1 liked by Boris (100 %), anna2 and anna3 not rated yet
        final Activity main = App.launch();
        main.findViewById(R.id.profile_btn).performClick();
        Idle.until(() -> ((GridView) main.findViewById(R.id.gridView)).getAdapter().getCount() == 3);

        // as MyProfileFragment.openGallery opens it for the first look
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoDetailsActivity.class);
        intent.putExtra("position", 0);
        intent.putExtra("userId", 2L);
        intent.putExtra("gender", 2);
        Activity gallery = App.open(intent);
        assertEquals(gallery.getString(R.string.hot_o_meter), ((TextView) gallery.findViewById(R.id.title)).getText().toString());
        final ViewPager pager = (ViewPager) gallery.findViewById(R.id.photosViewPager);
        assertEquals(0, pager.getCurrentItem() % 3);
        final View first = page(pager, 0);
        assertEquals(server.url() + "img/anna1_std.png", first.findViewById(R.id.photo).getTag());
        Idle.until(() -> "100%".equals(((TextView) first.findViewById(R.id.progressText)).getText().toString()));
        assertEquals(View.VISIBLE, first.findViewById(R.id.progressText).getVisibility());
        assertFalse(((TextView) first.findViewById(R.id.commentTitle)).getText().toString().isEmpty());

        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Idle.until(() -> page(pager, 2) != null);
        View second = page(pager, 1);
        assertEquals(server.url() + "img/anna2_std.png", second.findViewById(R.id.photo).getTag());
        assertEquals(View.GONE, second.findViewById(R.id.hotometr).getVisibility());
        assertTrue(server.requests.contains("GET /img/anna3_std.png"));

        // round the loop to the first look again: its new page shows the hot-o-meter as well
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        assertEquals(0, pager.getCurrentItem() % 3);
        final View again = page(pager, 0);
        assertTrue(again != first);
        Idle.until(() -> "100%".equals(((TextView) again.findViewById(R.id.progressText)).getText().toString()));
    }
}
