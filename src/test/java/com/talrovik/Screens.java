package com.talrovik;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sydaro.connect.BinaryTaskPool;
import com.sydaro.connect.JsonTaskPool;
import com.talrovik.util.DialogsStack;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

import standin.StandInServer;

/** What the user sees on a screen, and what other users do meanwhile. */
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
        if (!view.isShown()) {
            return;
        }
        if (view.getId() == id) {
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
            View view = list.getChildAt(i).findViewById(id);
            if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row showing " + text);
    }

    /** A seeded user (signed in on another device) posts to the backend of the stand-in server. */
    public static void post(StandInServer server, String user, String path) {
        try {
            URL url = new URL(server.url() + "api/" + path + "?session_id=s-" + user + "&token=t-" + user);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(new byte[0]);
            }
            assertEquals(200, connection.getResponseCode());
            connection.disconnect();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the looper until the app's requests under way, and those they lead to, have their answers. */
    public static void settle() {
        try {
            Field inProgress = JsonTaskPool.class.getDeclaredField("inProgress");
            Field queue = JsonTaskPool.class.getDeclaredField("queue");
            Field images = BinaryTaskPool.class.getDeclaredField("loadingUrls");
            inProgress.setAccessible(true);
            queue.setAccessible(true);
            images.setAccessible(true);
            JsonTaskPool pool = JsonTaskPool.getInstance();
            Idle.until(() -> !(Boolean) inProgress.get(pool) && ((Collection<?>) queue.get(pool)).isEmpty()
                    && ((List<?>) images.get(null)).isEmpty());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the requests under way finish and stops the server: a request pool left waiting for an answer would hold
     * back the requests of the tests that follow.
     */
    public static void close(StandInServer server) {
        settle();
        server.stop();
        endProcess();
    }

    /** Drops what the app's process holds in static fields that a test may leave behind: its dialogs. */
    public static void endProcess() {
        try {
            Field current = DialogsStack.class.getDeclaredField("current");
            Field queue = DialogsStack.class.getDeclaredField("dialogQueue");
            current.setAccessible(true);
            queue.setAccessible(true);
            current.set(null, null);
            ((Queue<?>) queue.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
