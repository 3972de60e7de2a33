/*
 * Tests ChooseActivity in its three modes, choosing looks, filling a photoprofile category and
 * choosing the avatar, starting from anna's signed-in profile. The grid helpers identify a photo
 * by the media id taken from its image view's tag URL, …/img/<media>_thumb.png, and tap it or read
 * its selection by that id. Each save is checked by leaving and reloading the profile and reading
 * the photos it stored. ChooseActivity.LOAD_PORTION is a static page size that some tests lower;
 * the After step sets it back to 10, because statics outlive a test in Robolectric's single
 * process.
 */
package com.talrovik.activity;

import static com.talrovik.Screens.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.Screens;
import com.talrovik.adapter.ChoosePhotoAdapter;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dao.ProfilePhotosDao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@Config(qualifiers = "h1500dp") // my profile's grid shows all its rows
public class ChooseActivityTest extends AppTest {

    /**
     * The main screen of the signed-in app; view() looks up views in its current fragment.
     */
    private MainActivity main;

    @Before
    public void openMyProfile() {
        App.signIn(2, "anna", 1002);
        main = (MainActivity) App.launch();
        main.findViewById(R.id.profile_btn).performClick();
        // The three cells are anna's three looks, so every test starts once her profile has
        // loaded.
        Idle.until(() -> ((GridView) view(R.id.gridView)).getChildCount() == 3);
    }

    @After
    public void close() {
        ChooseActivity.LOAD_PORTION = 10;
    }

    @Test
    public void looksArePagedFromInstagramAndSavedToTheProfile() {
        // With pages of two, her five media take three requests: the first has no max_id,
        // max_id=anna2 returns anna3 and anna4, and max_id=anna4 returns anna5.
        ChooseActivity.LOAD_PORTION = 2;
        view(R.id.editProfile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Choose looks
        Activity choose = App.next();
        GridView grid = (GridView) choose.findViewById(R.id.photoprofile_choose_grid);
        // her Instagram media but the one in her photoprofile, in pages of two; the last page ends the paging
        Idle.until(() -> media(grid).equals(Arrays.asList("anna1", "anna2", "anna3", "anna5")));
        // Each page after the first asks for media older than the last id of the page before.
        assertTrue(server.requests.contains("GET /instagram/v1/users/1002/media/recent/?access_token=ig-anna&count=2&max_id=anna2"));
        assertTrue(server.requests.contains("GET /instagram/v1/users/1002/media/recent/?access_token=ig-anna&count=2&max_id=anna4"));
        // Her current looks start out selected.
        assertEquals(Arrays.asList("anna1", "anna2", "anna3"), selected(grid));

        // Tapping each of the three selected looks unselects them all.
        for (String media : Arrays.asList("anna1", "anna2", "anna3")) {
            tap(grid, media);
        }
        // Saving with no look selected is refused with the looks validation toast, and the screen
        // stays open.
        choose.findViewById(R.id.save).performClick();
        Idle.until(() -> choose.getString(R.string.looks_validation).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(choose.isFinishing());

        // Selects anna2, anna3 and anna5, so anna5 takes the place of anna1.
        tap(grid, "anna2");
        tap(grid, "anna3");
        tap(grid, "anna5");
        choose.findViewById(R.id.save).performClick();
        Idle.until(choose::isFinishing);
        // The reload returns the saved looks in grid order.
        assertEquals(Arrays.asList("anna2", "anna3", "anna5"), Screens.reloadedPhotos(main, false));
    }

    @Test
    public void anEmptyPhotoprofileCategoryIsFilledFromInstagram() {
        view(R.id.photoprofileButton).performClick();
        GridView list = (GridView) view(R.id.gridView);
        // The list is ready once four rows show their plus button.
        Idle.until(() -> shown(list, R.id.plus_button).size() == 4);
        Screens.row(list, R.id.categoryName, "MY PET").findViewById(R.id.plus_button).performClick();
        Activity choose = App.next();
        GridView grid = (GridView) choose.findViewById(R.id.photoprofile_choose_grid);
        // Of anna1 to anna5, anna1 to anna3 are looks and anna4 is already in her photoprofile,
        // which leaves anna5.
        Idle.until(() -> media(grid).equals(Arrays.asList("anna5"))); // neither looks nor photoprofile photos
        assertEquals("MY PET", ((TextView) choose.findViewById(R.id.title)).getText().toString());

        // With nothing selected, save shows the toast at once and does not finish the screen.
        choose.findViewById(R.id.save).performClick();
        assertEquals("Please select a photo", ShadowToast.getTextOfLatestToast());
        tap(grid, "anna5");
        choose.findViewById(R.id.save).performClick();
        Idle.until(choose::isFinishing);
        // The reload gives five category slots: anna4 and the new anna5 first, then null for each
        // category that is still empty.
        assertEquals(Arrays.asList("anna4", "anna5", null, null, null), Screens.reloadedPhotos(main, true));
    }

    @Test
    public void theOtherCategoryNeedsAName() {
        view(R.id.photoprofileButton).performClick();
        GridView list = (GridView) view(R.id.gridView);
        Idle.until(() -> shown(list, R.id.plus_button).size() == 4);
        Screens.row(list, R.id.categoryName, "OTHER").findViewById(R.id.plus_button).performClick();
        Activity choose = App.next();
        GridView grid = (GridView) choose.findViewById(R.id.photoprofile_choose_grid);
        Idle.until(() -> media(grid).equals(Arrays.asList("anna5")));
        EditText name = (EditText) choose.findViewById(R.id.nameEdit);
        assertTrue(name.isShown());
        tap(grid, "anna5");
        // With the name cleared by the delete icon, saving asks for a category name even though a
        // photo is selected.
        choose.findViewById(R.id.deleteIcon).performClick();
        choose.findViewById(R.id.save).performClick();
        assertEquals(choose.getString(R.string.please_specify_category_name), ShadowToast.getTextOfLatestToast());

        name.setText("At the sea");
        // The title follows the typed name in upper case.
        assertEquals("AT THE SEA", ((TextView) choose.findViewById(R.id.title)).getText().toString());
        choose.findViewById(R.id.save).performClick();
        Idle.until(choose::isFinishing);
        Screens.reloadedPhotos(main, true);
        // The stored name keeps the case as typed; index 1 is the slot the new photo went into,
        // after anna4.
        assertEquals("At the sea", ProfilePhotosDao.getPhotos(true).get(1).getCategory_name());
    }

    @Test
    public void theAvatarIsALookOrTheInstagramPicture() {
        Activity unchanged = chooseAvatar();
        GridView grid = (GridView) unchanged.findViewById(R.id.photoprofile_choose_grid);
        assertEquals(Arrays.asList("anna1", "anna2", "anna3"), media(grid));
        assertTrue(unchanged.findViewById(R.id.useInstagramAvatar).isSelected()); // her avatar is her Instagram picture
        // With nothing changed, save finishes at once and sends no profile update to the backend.
        unchanged.findViewById(R.id.save).performClick();
        assertTrue(unchanged.isFinishing());
        assertFalse(requests().stream().anyMatch(r -> r.startsWith("POST /api/v3/profile/")));

        Activity choose = chooseAvatar();
        tap((GridView) choose.findViewById(R.id.photoprofile_choose_grid), "anna2");
        assertFalse(choose.findViewById(R.id.useInstagramAvatar).isSelected());
        choose.findViewById(R.id.save).performClick();
        Idle.until(choose::isFinishing);
        Screens.reloadedPhotos(main, false);
        // The avatar becomes the thumb URL of the chosen look.
        assertEquals(server.url() + "img/anna2_thumb.png", TalrovikApp.getAccount().getAvatar());
    }

    @Test
    public void theAvatarChooserWaitsForAChoiceAndOutlivesAFailedFeed() {
        // an avatar that is none of her looks nor her Instagram picture, e.g. a look she has since removed
        Activity choose = App.open(new Intent(main, ChooseActivity.class).putExtra("mode", ChooseActivity.Mode.AVATAR)
                .putExtra("avatar", server.url() + "img/anna4_thumb.png"));
        // The Instagram-picture button becomes enabled once that picture is known.
        Idle.until(() -> choose.findViewById(R.id.useInstagramAvatar).isEnabled());
        // An avatar that is none of the choices leaves the Instagram picture unselected, so save
        // asks for a photo.
        assertFalse(choose.findViewById(R.id.useInstagramAvatar).isSelected());
        choose.findViewById(R.id.save).performClick();
        assertEquals("Please select a photo", ShadowToast.getTextOfLatestToast());
        assertFalse(choose.isFinishing());

        // Lets the open chooser's requests finish against the live server before it stops.
        Idle.settle();
        server.stop(); // the Instagram feed fails: her looks are still there to choose from
        // Opens a new avatar chooser from the profile while the server is down.
        view(R.id.pressedState).performClick();
        Activity offline = App.next();
        Idle.until(() -> offline.findViewById(R.id.progress).getVisibility() == View.GONE);
        assertEquals(Arrays.asList("anna1", "anna2", "anna3"), media((GridView) offline.findViewById(R.id.photoprofile_choose_grid)));
        assertTrue(offline.findViewById(R.id.photoprofile_choose_grid).isShown());
        // Once loading has ended, her three looks are still listed and save stays enabled.
        assertTrue(offline.findViewById(R.id.save).isEnabled());
    }

    /** Taps the avatar of my profile; returns the chooser it opens, once the Instagram picture is known. */
    private Activity chooseAvatar() {
        view(R.id.pressedState).performClick();
        Activity choose = App.next();
        Idle.until(() -> choose.findViewById(R.id.useInstagramAvatar).isEnabled()
                && choose.findViewById(R.id.photoprofile_choose_grid).isShown());
        return choose;
    }

    private View view(int id) {
        // Looks the id up in the fragment shown now, so it finds the views of whichever tab is
        // current.
        return main.getCurrentFragment().getView().findViewById(id);
    }

    /** The media ids of the photos in the grid, in order. */
    private static List<String> media(GridView grid) {
        List<String> media = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object url = grid.getChildAt(i).findViewById(R.id.bestPhotoImageView).getTag();
            if (url != null) {
                // Keeps what lies between /img/ and _thumb.png, so …/img/anna2_thumb.png gives
                // anna2. Cells without a tag are skipped.
                media.add(url.toString().replaceAll(".*/img/(.*)_thumb.png", "$1"));
            }
        }
        return media;
    }

    /** The media ids of the photos shown as selected. */
    private static List<String> selected(GridView grid) {
        List<String> media = new ArrayList<String>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View image = grid.getChildAt(i).findViewById(R.id.bestPhotoImageView);
            // A photo shows as selected by its background, compared here by the drawable resource
            // it was created from.
            if (shadowOf(image.getBackground()).getCreatedFromResId() == R.drawable.image_selected) {
                media.add(image.getTag().toString().replaceAll(".*/img/(.*)_thumb.png", "$1"));
            }
        }
        return media;
    }

    /**
     * Clicks the first cell whose tag URL ends with /<media>_thumb.png, and fails with the media
     * id if no cell has it.
     */
    private static void tap(ViewGroup grid, String media) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            Object url = grid.getChildAt(i).findViewById(R.id.bestPhotoImageView).getTag();
            if (url != null && url.toString().endsWith("/" + media + "_thumb.png")) {
                grid.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError(media);
    }

    @Test
    public void aCellMovedOnToTheLoaderNoLongerSelectsItsPhoto() {
        // With one photo per page, paging is still under way when the network goes away.
        ChooseActivity.LOAD_PORTION = 1;
        view(R.id.editProfile).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); // Choose looks
        Activity choose = App.next();
        // offline while the pages come: the loader stays at the end of the grid
        shadowOf((ConnectivityManager) choose.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        GridView grid = (GridView) choose.findViewById(R.id.photoprofile_choose_grid);
        ChoosePhotoAdapter adapter = (ChoosePhotoAdapter) grid.getAdapter();
        // The grid is ready once its last cell is the loader, which stays because the next page
        // cannot load offline.
        Idle.until(() -> grid.getChildCount() > 1 && grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.screenLoader).isShown());
        // the cell of anna1 scrolls on to the loader, and is tapped
        View cell = grid.getChildAt(0);
        // Rebinds anna1's cell at the loader's position, the way the grid reuses a view that has
        // scrolled off.
        adapter.getView(adapter.getCount() - 1, cell, grid);
        cell.performClick();
        // Tapping the reused cell must not change the selection, so her three looks are still the
        // selected ones.
        assertEquals(3, adapter.getSelected().size());
    }
}
