/*
 * Walks a new Instagram user through the profile wizard and checks what the server ends up
 * storing, then covers the wizard as a profile editor and its path for a demo user. newAccount
 * logs in through AuthActivity and returns the wizard. chooseLooks runs the nested photo picker
 * and routes its result back into the wizard by hand. Saved profiles are read back through
 * WelcomeActivityTest.get.
 */
package com.talrovik.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.talrovik.App;
import com.talrovik.AppTest;
import com.talrovik.Idle;
import com.talrovik.R;
import com.talrovik.app.TalrovikApp;

import org.json.JSONObject;
import org.junit.Test;

public class WizardActivityTest extends AppTest {

    /** A new Instagram account logs in from the welcome screen; returns the screen that opens. */
    private static Activity newAccount() {
        App.launch().findViewById(R.id.login).performClick();
        // The extra query text sets the Instagram id that the sign-in reports; the wizard then
        // prefills the name as insta4242.
        Browser.signIn((AuthActivity) App.next(), "&instagram_id=4242");
        return App.next();
    }

    /** Taps the looks, ticks or un-ticks the photos at the positions in ChooseActivity and saves there. */
    private static void chooseLooks(Activity wizard, int... positions) {
        wizard.findViewById(R.id.looksLayout).performClick();
        // The for-result intent has to be captured before App.next takes the started activity,
        // because receiveResult below matches the result to this request.
        Intent request = shadowOf(wizard).peekNextStartedActivityForResult().intent;
        Activity choose = App.next();
        GridView grid = (GridView) choose.findViewById(R.id.photoprofile_choose_grid);
        // Photos arrive asynchronously, so a click before the grid has children would find no
        // cell.
        Idle.until(() -> grid.getChildCount() > 0);
        for (int position : positions) {
            grid.getChildAt(position).performClick();
        }
        choose.findViewById(R.id.save).performClick();
        // The picker's result code and data reach the wizard only through receiveResult; without
        // this step the wizard never learns which looks were chosen.
        shadowOf(wizard).receiveResult(request, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
    }

    @Test
    public void theWizardSavesTheProfileAndOpensMain() throws Exception {
        Activity wizard = newAccount();
        assertTrue(wizard instanceof WizardActivity);
        assertEquals("insta4242", ((EditText) wizard.findViewById(R.id.name)).getText().toString());
        ((EditText) wizard.findViewById(R.id.name)).setText("Ivan");
        ((EditText) wizard.findViewById(R.id.welcomeCityEdit)).setText("Hamburg");
        ((Spinner) wizard.findViewById(R.id.age)).setSelection(20 - 11);
        wizard.findViewById(R.id.youMale).performClick();
        wizard.findViewById(R.id.lookingBoth).performClick();
        chooseLooks(wizard, 0, 1);
        // Trace: the first call ticks positions 0 and 1, and this one un-ticks 1. That leaves one
        // photo, which the server stores with media_id insta4242_1.
        chooseLooks(wizard, 1); // changes their mind about the second look
        assertTrue(wizard.findViewById(R.id.done).isEnabled());
        wizard.findViewById(R.id.done).performClick();
        assertTrue(App.next() instanceof MainActivity);
        assertTrue(requests().stream().anyMatch(r -> r.startsWith("POST /api/v3/profile/")));

        JSONObject profile = WelcomeActivityTest.get("v3/users/" + TalrovikApp.getAccount().getUserId() + "/");
        JSONObject me = profile.getJSONObject("user");
        assertEquals("Ivan", me.getString("full_name"));
        assertEquals("Hamburg", me.getString("city_name"));
        // 20 comes from the spinner selection index 20 - 11 = 9 set above; lookingBoth is stored
        // as looking_for 3 and youMale as sex 1.
        assertEquals(20, me.getInt("age"));
        assertEquals(1, me.getInt("sex"));
        assertEquals(3, me.getInt("looking_for"));
        assertEquals(1, profile.getJSONArray("photos").length());
        assertEquals("insta4242_1", profile.getJSONArray("photos").getJSONObject(0).getString("media_id"));
    }

    @Test
    public void theChecksShowTheirMessages() {
        Activity wizard = newAccount();
        EditText name = (EditText) wizard.findViewById(R.id.name);
        EditText city = (EditText) wizard.findViewById(R.id.welcomeCityEdit);
        // The checks come in a fixed order: city, age, looks, then name. The name is prefilled
        // from Instagram, so it is cleared to reach its check last.
        check(wizard, "Please enter your city");
        city.setText("Atlantis");
        check(wizard, "Please select your age");
        ((Spinner) wizard.findViewById(R.id.age)).setSelection(20 - 11);
        check(wizard, "Please choose from 1 to 20 looks");
        chooseLooks(wizard, 0);
        name.setText("");
        check(wizard, "Please enter your name");
        name.setText("Ivan");
        assertTrue(wizard.findViewById(R.id.done).isEnabled());
        wizard.findViewById(R.id.done).performClick();
        // With every field set, Done is enabled, yet Atlantis is rejected on the tap and no
        // profile is posted.
        WelcomeActivityTest.toast("You entered an incorrect city");
        assertFalse(requests().stream().anyMatch(r -> r.startsWith("POST /api/v3/profile/")));
    }

    /** Done is disabled while a field is missing; its check says which. */
    private static void check(Activity wizard, String message) {
        // A disabled Done still reaches its listener through performClick, which is how the first
        // missing field's message appears.
        assertFalse(wizard.findViewById(R.id.done).isEnabled());
        wizard.findViewById(R.id.done).performClick();
        WelcomeActivityTest.toast(message);
    }

    @Test
    public void editingTheProfileSavesAndGoesBack() throws Exception {
        App.signIn(2, "anna", 1002);
        Activity main = App.launch();
        // the extras MyProfileFragment's "edit profile" gives
        Activity edit = App.open(new Intent(main, WizardActivity.class).putExtra("isWizard", false).putExtra("instagramName", "anna")
                .putExtra("fullName", "Anna Berg").putExtra("city", "Berlin").putExtra("age", 24).putExtra("gender", 2)
                .putExtra("lookingFor", 1).putExtra("isPublic", true));
        // The age extra 24 preselects the matching spinner item, which is held as a string.
        assertEquals("24", ((Spinner) edit.findViewById(R.id.age)).getSelectedItem());
        ((EditText) edit.findViewById(R.id.welcomeCityEdit)).setText("Munich");
        assertTrue(edit.findViewById(R.id.done).isEnabled());
        edit.findViewById(R.id.done).performClick();
        // Saving an edit finishes the wizard and leaves main running. Only the city changed; the
        // other saved fields come from the extras.
        Idle.until(edit::isFinishing);
        assertFalse(main.isFinishing());
        JSONObject me = WelcomeActivityTest.get("v3/users/2/").getJSONObject("user");
        assertEquals("Munich", me.getString("city_name"));
        assertEquals(24, me.getInt("age"));
        assertEquals("Anna Berg", me.getString("full_name"));
    }

    @Test
    public void aDemoUserLogsInWithInstagramBeforeChoosingLooks() {
        WelcomeActivityTest.signUpForDemo().findViewById(R.id.joinUsButton).performClick();
        Activity wizard = App.next();
        assertEquals("Bern", ((EditText) wizard.findViewById(R.id.welcomeCityEdit)).getText().toString());
        // For a demo user, tapping the looks opens Instagram sign-in instead of the picker. After
        // its result, the wizard opens ChooseActivity and the app fetches recent media for the new
        // id 4343.
        wizard.findViewById(R.id.looksLayout).performClick();
        Intent request = shadowOf(wizard).peekNextStartedActivityForResult().intent;
        AuthActivity auth = (AuthActivity) App.next();
        Browser.signIn(auth, "&instagram_id=4343");
        Idle.until(auth::isFinishing);
        // Same hand-off as in chooseLooks: the result from AuthActivity reaches the wizard only
        // through receiveResult.
        shadowOf(wizard).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
        assertTrue(App.next() instanceof ChooseActivity);
        assertEquals(4343, TalrovikApp.getAccount().getInstagramUserId());
        Idle.until(() -> requests().stream().anyMatch(r -> r.startsWith("GET /instagram/v1/users/4343/media/recent/")));
    }
}
