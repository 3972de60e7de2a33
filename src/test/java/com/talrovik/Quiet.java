package com.talrovik;

import android.os.AsyncTask;

import com.sydaro.connect.JsonTaskPool;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Waits until the app has no backend request and no background task left. Tests share one process: work still
 * running when a test ends would land in the next test's database and session.
 */
public final class Quiet {
    private Quiet() {
    }

    public static void await() {
        Idle.until(Quiet::isQuiet);
    }

    private static boolean isQuiet() throws ReflectiveOperationException {
        Field inProgress = JsonTaskPool.class.getDeclaredField("inProgress");
        Field queue = JsonTaskPool.class.getDeclaredField("queue");
        inProgress.setAccessible(true);
        queue.setAccessible(true);
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return !(Boolean) inProgress.get(JsonTaskPool.getInstance())
                && ((Collection<?>) queue.get(JsonTaskPool.getInstance())).isEmpty()
                && tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty();
    }
}
