/*
 * Lets tests wait for work the app does on real threads. until idles Robolectric's main looper
 * over and over, checks the condition after each pass, and fails after ten seconds. settle uses
 * until to wait for three things to be empty: the JSON request pool, the collection of image URLs
 * being loaded, and AsyncTask's shared thread pool. The pool fields are private, so settled reads
 * them by reflection.
 */
package com.talrovik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sydaro.connect.BinaryTaskPool;
import com.sydaro.connect.JsonTaskPool;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Runs the main looper until a condition holds: the app's requests finish on real threads and post back. */
public final class Idle {
    private Idle() {
    }

    /**
     * The condition is checked after each idle, so one that already holds returns after a single
     * pass. An exception from the condition, or an interrupted sleep, is rethrown wrapped in an
     * AssertionError. The AssertionError from fail is an Error and passes through the catch as it
     * is.
     */
    public static void until(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("condition not met in time");
                }
                // The pause lets background threads run and post their results to the looper
                // before the next idle.
                Thread.sleep(10);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the looper until the app has no backend request, image download or background task under way or queued. */
    public static void settle() {
        until(Idle::settled);
    }

    private static boolean settled() throws ReflectiveOperationException {
        Field inProgress = JsonTaskPool.class.getDeclaredField("inProgress");
        Field queue = JsonTaskPool.class.getDeclaredField("queue");
        Field images = BinaryTaskPool.class.getDeclaredField("loadingUrls");
        inProgress.setAccessible(true);
        queue.setAccessible(true);
        images.setAccessible(true);
        JsonTaskPool pool = JsonTaskPool.getInstance();
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The app has settled only if every one of these holds: the pool's in-progress flag is
        // false, its request queue is empty, no image URL is loading, and AsyncTask's executor has
        // no active or queued task.
        return !(Boolean) inProgress.get(pool) && ((Collection<?>) queue.get(pool)).isEmpty()
                && ((Collection<?>) images.get(null)).isEmpty() && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
    }
}
