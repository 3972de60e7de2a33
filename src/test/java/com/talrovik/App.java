package com.talrovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sydaro.app.MobbApp;
import com.sydaro.connect.Response;
import com.talrovik.activity.LauncherActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.User;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app as the start does, from its launcher, following each screen it opens. */
public final class App {
    /**
     * The screens this test opened, in order; closeAll closes the newest first.
     */
    private static final List<ActivityController<? extends Activity>> opened = new ArrayList<>();

    private App() {
    }

    /**
     * Leaves the session that a completed sign-in of a seeded user of the test's stand-in server leaves, with the
     * profile that the server sends with it (none for a session the server refuses).
     */
    public static void signIn(long userId, String name, int instagramId) {
        // commit() writes at once, so the session is stored before the app reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(MobbApp.USER_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("session_id", "s-" + name).putString("token", "t-" + name).putString("access_token", "ig-" + name)
                .putLong("userId", userId).putInt("instagram_id", instagramId).commit();
        String path = "v3/users/" + userId + "/";
        try {
            // This fetch is logged by the server like any request from the app.
            JSONObject user = new JSONObject(Remote.call(name, "GET", path, null)).optJSONObject("user");
            if (user != null) {
                TalrovikApp.getAccount().bindProfile(Response.deserializeObject(User.class, user));
            }
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        // the sign-in's fetch is none of the app's requests that the test looks for
        List<String> requests = AppTest.server.requests;
        // lastIndexOf gives an int, so this removes by index. If the fetch was not logged, the
        // index is -1 and remove throws.
        requests.remove(requests.lastIndexOf("GET /api/" + path + "?session_id=s-" + name + "&token=t-" + name));
        TalrovikApp.getAccount().reload();
        // the welcome screen, which a user passes before signing in, stored the display width
        TalrovikApp.setDisplayWidth(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels);
    }

    /** Installs Instagram on the device, which the app shares pictures to. */
    public static void installInstagram() {
        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(instagram);
    }

    /** Starts the app from its launcher and returns the screen that the launcher opens. */
    public static Activity launch() {
        open(new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class));
        return next();
    }

    /** Waits until the app starts a screen, and opens it. */
    public static Activity next() {
        // Screens can start only after background work posts back, so this waits instead of
        // checking once.
        Idle.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /** Opens the screen the intent names: it is created, started and resumed, and closed when the test ends. */
    public static Activity open(Intent intent) {
        try {
            // The intent must name a component; its class is loaded by name.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
            opened.add(screen);
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Closes the screens that the test opened, as the end of the process does: a chat left open would sync on. */
    static void closeAll() {
        // Newest first, so a screen closes before the one that opened it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            // Screens that the app already finished are skipped.
            if (!opened.get(i).get().isDestroyed()) {
                opened.get(i).pause().stop().destroy();
            }
        }
        opened.clear();
    }
}
