package com.talrovik;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrovik.activity.MainActivity;
import com.talrovik.dao.ProfilePhotosDao;
import com.talrovik.dto.Photo;

import java.util.ArrayList;
import java.util.List;

/** What the user sees on a screen. */
public final class Screens {
    private Screens() {
    }

    /** The texts (or, for other views, the ids) of the views with the id that the user sees, top to bottom. */
    public static List<String> shown(View root, int id) {
        List<String> found = new ArrayList<String>();
        collect(root, id, found);
        return found;
    }

    private static void collect(View view, int id, List<String> found) {
        // isShown() is false when the view or any ancestor is hidden, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
            // Matches that are not TextViews are listed as the id number.
            found.add(view instanceof TextView ? ((TextView) view).getText().toString() : String.valueOf(id));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), id, found);
            }
        }
    }

    /** The child of the list or grid whose view with the id shows the text. */
    public static View row(ViewGroup list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // findViewById also matches the child itself.
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row showing " + text);
    }

    /** Leaves my profile (anna's) and comes back to it; returns the media of the looks or photoprofile it loads. */
    public static List<String> reloadedPhotos(MainActivity main, boolean photoprofile) {
        // Cleared so that the wait below sees only the reload's request.
        AppTest.server.requests.clear();
        main.findViewById(R.id.home_btn).performClick();
        main.findViewById(R.id.profile_btn).performClick();
        // The profile fetch shows that the reload has started; settle then waits for the photos it
        // loads.
        Idle.until(() -> AppTest.server.requests.contains("GET /api/v3/users/2/?session_id=s-anna&token=t-anna"));
        Idle.settle();
        List<String> media = new ArrayList<String>();
        for (Photo photo : ProfilePhotosDao.getPhotos(photoprofile)) {
            media.add(photo.getMedia_id());
        }
        return media;
    }
}
