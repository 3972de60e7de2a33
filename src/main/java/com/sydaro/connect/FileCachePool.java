/*
 * Static scheduler for FileCacheTask jobs keyed by resource path. Items are stacked, so the newest
 * runs first, and at most ten paths are marked as loading at once on a dedicated thread pool. It
 * works like BinaryTaskPool with two differences: an item is started even when the same path is
 * already loading, and only onSuccess answers and removes queued items for the same path. Every
 * completion clears the path's mark and starts the next stacked item.
 */
package com.sydaro.connect;

import android.util.Log;

import com.sydaro.app.MobbApp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class FileCachePool {

    /**
     * Limit on in-flight paths, checked before each start.
     */
    private static final int MAX_ITEMS = 10;
    private static Stack<FileCachePool.QueueItem> queue = new Stack<QueueItem>();
    private static List<String> loadingUrls = new ArrayList<String>();
    /**
     * Holds only the task started last, which is the one clearQueue cancels.
     */
    private static FileCacheTask current;

    private static void executeNextTask() {
        if (!queue.isEmpty() && loadingUrls.size() < MAX_ITEMS) {
            QueueItem item = queue.pop();
            // There is no duplicate check here, so two items for one path can run together if both
            // are popped.
            current = new FileCacheTask(item.resourcePath, item.updateListener);
            current.setOnLoadCompleteListener(item.callback);
            current.exec(THREAD_POOL_EXECUTOR);
            loadingUrls.add(item.resourcePath);
        }
    }

    /**
     * Null paths are ignored. Otherwise the item is stacked and started at once if a slot is free.
     */
    public static void addTask(final String resourcePath, final RequestCallback callback, final SimpleListener updateListener) {
        if (resourcePath != null) {
            final QueueItem newItem;
            newItem = new QueueItem();
            newItem.resourcePath = resourcePath;
            newItem.updateListener = updateListener;
            queue.add(newItem);
            RequestCallback poolCallback = new RequestCallback() {
                @Override
                public void onSuccess(Response response) {
                    try {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                        // Passes this result to waiting items with the same path and removes them,
                        // so those requests are answered without a read of their own.
                        Iterator<FileCachePool.QueueItem> i = queue.iterator();
                        while (i.hasNext()) {
                            FileCachePool.QueueItem item = i.next();
                            if (item.resourcePath.equals(newItem.resourcePath)) {
                                i.remove();
                                if (item != newItem && item.callback != null) {
                                    item.callback.onSuccess(response);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(MobbApp.getAppName() + "/" + FileCachePool.class.toString(), e.toString());
                    }
                    // Uses the captured path, so the mark is cleared whatever the response
                    // carries.
                    loadingUrls.remove(resourcePath);
                    executeNextTask();
                }

                @Override
                public void onError(MobbError error) {
                    // Unlike onSuccess, waiting items for the same path stay in the queue and are
                    // started later.
                    try {
                        if (callback != null) {
                            callback.onError(error);
                        }
                    } catch (Exception e) {
                        Log.e("FileCachePool error ", e.toString());
                    }
                    loadingUrls.remove(resourcePath);
                    executeNextTask();
                }
            };
            newItem.callback = poolCallback;
            executeNextTask();
        }
    }

    /**
     * Cancels only the most recent task, then drops all waiting items and loading marks.
     */
    public static void clearQueue() {
        if (current != null) {
            current.cancel(true);
            current = null;
        }
        FileCachePool.queue.clear();
        FileCachePool.loadingUrls.clear();
    }


    static class QueueItem {

        /**
         * One pending job: the resource path, its wrapping pool callback and the optional progress
         * listener.
         */
        String resourcePath;
        RequestCallback callback;
        SimpleListener updateListener;
    }

    private static final int CORE_POOL_SIZE = 10;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 10;
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };
    private static final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(10);
    /**
     * Same configuration as BinaryTaskPool: 10 core threads, up to 128, a 10-second keep-alive and
     * a work queue bounded at 10.
     */
    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
}
