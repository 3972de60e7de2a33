package com.talrovik;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sydaro.app.MobbApp;
import com.sydaro.connect.JsonTaskPool;
import com.talrovik.activity.LauncherActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.util.DialogsStack;

import java.lang.reflect.Field;
import java.util.Queue;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Runs the app as the start does, from its launcher, following each screen it opens. */
public final class App {
    private App() {
    }

    /** Leaves the session that a completed sign-in of a seeded user of the stand-in server leaves. */
    public static void signIn(long userId, String name, int instagramId) {
        RuntimeEnvironment.getApplication().getSharedPreferences(MobbApp.USER_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString("session_id", "s-" + name).putString("token", "t-" + name).putString("access_token", "ig-" + name)
                .putLong("userId", userId).putInt("instagram_id", instagramId).commit();
        TalrovikApp.getAccount().reload();
        // the welcome screen, which a user passes before signing in, stored the display width
        TalrovikApp.setDisplayWidth(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels);
    }

    /** Starts the app from its launcher and returns the screen that the launcher opens. */
    public static Activity launch() {
        freshProcess();
        Robolectric.buildActivity(LauncherActivity.class).setup();
        return next();
    }

    /** Waits until the app starts a screen, and opens it. */
    public static Activity next() {
        Idle.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    /**
     * Gives the app the static state of a new process: all tests share one, and a test may end with a request
     * in flight (the one-at-a-time request queue would wait for it forever) or a queued dialog up.
     */
    private static void freshProcess() {
        JsonTaskPool.getInstance().clearQueue();
        try {
            Field current = DialogsStack.class.getDeclaredField("current");
            current.setAccessible(true);
            current.set(null, null);
            Field queue = DialogsStack.class.getDeclaredField("dialogQueue");
            queue.setAccessible(true);
            ((Queue<?>) queue.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
