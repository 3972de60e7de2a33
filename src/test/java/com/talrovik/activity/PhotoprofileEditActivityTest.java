/*
 * Exercises the photoprofile editor reached from My profile: adding a photo to an empty category,
 * reordering rows by dragging, replacing a photo through the chooser, and deleting one. The
 * @Before opens the editor through the profile's edit dialog and waits for its five rows. Each
 * test then edits, saves and compares the photo order reloaded from the server. The helpers row,
 * choose and drag share the list and edit fields, and choose must follow right after the tap that
 * started the chooser, because it reads that pending intent.
 */
package com.talrovik.activity;

import static com.talrovik.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Screens;
import com.talrovik.activity.stub.ProfileActivity;
import com.talrovik.dto.Photo;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class PhotoprofileEditActivityTest extends AppTest {

    private MainActivity main;
    private PhotoprofileEditActivity edit;
    private ListView list;

    @Before
    public void openPhotoprofileEdit() {
        App.signIn(2, "anna", 1002);
        main = (MainActivity) App.launch();
        main.findViewById(R.id.profile_btn).performClick();
        // The profile grid must show all three photos before editing, and settling lets the
        // remaining requests finish before the edit button is tapped.
        Idle.until(() -> ((GridView) main.getCurrentFragment().getView().findViewById(R.id.gridView)).getChildCount() == 3);
        Idle.settle();
        main.getCurrentFragment().getView().findViewById(R.id.editProfile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Edit photoprofile
        // The dialog item starts the editor, which App.next returns.
        edit = (PhotoprofileEditActivity) App.next();
        list = (ListView) edit.findViewById(R.id.photoprofile_listview);
        // One row per category, whether it holds a photo or not.
        Idle.until(() -> list.getChildCount() == 5);
    }

    @Test
    public void aPhotoIsAddedDraggedToTheTopAndSavedInThatOrder() {
        // Only categories that hold a photo show the draggable name; at the start only MY HOBBY
        // does.
        assertEquals(Arrays.asList("MY HOBBY"), shown(list, R.id.photoprofile_category_name_drag));
        // On an empty row this button starts the chooser, and choose completes the pick.
        row("MY PET").findViewById(R.id.edit_photoprofile_item_button).performClick();
        choose("anna5");
        assertEquals(Arrays.asList("MY HOBBY", "MY PET"), shown(list, R.id.photoprofile_category_name_drag));

        // The list reorders asynchronously, so the new order is polled.
        drag(row("MY PET"), row("MY HOBBY"));
        Idle.until(() -> shown(list, R.id.photoprofile_category_name_drag).equals(Arrays.asList("MY PET", "MY HOBBY")));

        save();
        // reloadedPhotos gives media ids in the saved order, with null for each empty category;
        // the dragged photo now comes first.
        assertEquals(Arrays.asList("anna5", "anna4", null, null, null), Screens.reloadedPhotos(main, true));
    }

    @Test
    public void aPhotoIsReplacedThroughTheChooser() {
        // Tapping the image of a filled row opens the chooser with that row's current photo
        // preselected.
        row("MY HOBBY").findViewById(R.id.image_view_layout).performClick();
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals("anna4", ((Photo) request.getParcelableExtra("initially_selected")).getMedia_id());
        choose("anna5");
        save();
        assertEquals(Arrays.asList("anna5", null, null, null, null), Screens.reloadedPhotos(main, true));
    }

    @Test
    public void aDeletedPhotoLeavesItsCategoryEmpty() {
        // On a filled row the same button deletes the photo instead of choosing one.
        row("MY HOBBY").findViewById(R.id.edit_photoprofile_item_button).performClick();
        Idle.until(() -> shown(list, R.id.photoprofile_category_name_drag).isEmpty());
        // All five categories now show the non-draggable name.
        assertEquals(5, shown(list, R.id.photoprofile_category_name_no_drag).size());

        // Preview starts the profile of the signed-in user (id 2) without closing the editor.
        edit.findViewById(R.id.preview_my_profile).performClick();
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(2L, preview.getLongExtra("userId", 0));

        save();
        assertEquals(Arrays.asList(null, null, null, null, null), Screens.reloadedPhotos(main, true));
    }

    /**
     * Returns the visible row whose category label, draggable or not, matches; fails the test with
     * that category name when none does.
     */
    private View row(String category) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (shown(row, R.id.photoprofile_category_name_drag).contains(category)
                    || shown(row, R.id.photoprofile_category_name_no_drag).contains(category)) {
                return row;
            }
        }
        throw new AssertionError(category);
    }

    /** In the chooser the tap opened, picks the photo and hands it back to the photoprofile edit. */
    private void choose(String media) {
        // The intent is peeked, not consumed, so App.next can still start the chooser from it and
        // it can serve as the request passed to receiveResult.
        Intent request = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        Activity choose = App.next();
        ViewGroup grid = (ViewGroup) choose.findViewById(R.id.photoprofile_choose_grid);
        // Thumbnails load asynchronously; the poll clicks the cell whose image tag ends with that
        // media's thumbnail name as soon as one appears.
        Idle.until(() -> {
            for (int i = 0; i < grid.getChildCount(); i++) {
                Object url = grid.getChildAt(i).findViewById(R.id.bestPhotoImageView).getTag();
                if (url != null && url.toString().endsWith("/" + media + "_thumb.png")) {
                    grid.getChildAt(i).performClick();
                    return true;
                }
            }
            return false;
        });
        // Saving sets the chooser's result and finishes it.
        choose.findViewById(R.id.save).performClick();
        assertTrue(choose.isFinishing());
        // Robolectric does not pass activity results back by itself, so the chooser's code and
        // intent are handed to the editor along with the original request.
        shadowOf(edit).receiveResult(request, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        Idle.until(() -> true);
    }

    /** Pulls the row by its drag handle and lets it go over the other row. */
    private void drag(View row, View onto) {
        View handle = row.findViewById(R.id.photoprofile_edit_drag);
        int[] at = new int[2];
        int[] origin = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(origin);
        // Touch coordinates are relative to the list: the handle's centre minus the list's window
        // origin.
        float x = at[0] - origin[0] + handle.getWidth() / 2f;
        float y = at[1] - origin[1] + handle.getHeight() / 2f;
        // The target keeps the handle's place within a row: a row at top 100 with its handle
        // centre 30 below gives y 130, and onto a row at top 0 the target is 30.
        float to = y + onto.getTop() - row.getTop();
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten equal moves 10 ms apart make a continuous drag; in the example, step 5 is at y 130 +
        // (30 - 130) * 5 / 10 = 80.
        for (int step = 1; step <= 10; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x, y + (to - y) * step / 10, 0));
        }
        // Release at the target 110 ms after the press, after the last move at 100 ms.
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x, to, 0));
    }

    private void save() {
        // Waits for the editor to finish, then checks the save POST went out with the session's id
        // and token.
        edit.findViewById(R.id.save).performClick();
        Idle.until(edit::isFinishing);
        assertTrue(server.requests.contains("POST /api/v3/photoprofile/?session_id=s-anna&token=t-anna"));
    }
}
