/*
 * Static scheduler for image downloads. Requests are pushed onto a stack and started on a
 * dedicated thread pool while fewer than ten URLs are marked as loading. Each request gets a
 * wrapping callback that passes the result to the caller, removes every queued item with the same
 * URI and hands them that result, clears the URL's loading mark and starts the next task. An item
 * whose URL is already loading is pushed back instead of started, and it waits there until the
 * in-flight download completes and the drain answers it.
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

import org.apache.http.client.methods.HttpGet;

public class BinaryTaskPool {

    /**
     * Limits how many URLs load at the same time, not how many items wait in the queue.
     */
    private static final int MAX_ITEMS = 10;
    /**
     * A stack, so the most recently added request is started first.
     */
    private static Stack<BinaryTaskPool.QueueItem> queue = new Stack<QueueItem>();
    /**
     * URIs of downloads in flight, checked so that the same URL is not started twice.
     */
    private static List<String> loadingUrls = new ArrayList<String>();
    /**
     * Holds only the task started last; clearQueue can cancel this one alone.
     */
    private static BinaryRequestTask current;

    private static void executeNextTask() {
        if (!queue.isEmpty() && loadingUrls.size() < MAX_ITEMS) {
            QueueItem item = queue.pop();
            if (!loadingUrls.contains(item.requestBase.getURI().toString())) {
                current = new BinaryRequestTask(item.requestBase, item.updateListener);
                current.setOnLoadCompleteListener(item.callback);
                current.exec(THREAD_POOL_EXECUTOR);
                // The mark is added after exec, and the wrapping callback removes it when the task
                // completes.
                loadingUrls.add(item.requestBase.getURI().toString());
            } else {
                queue.add(item);
            }
        }
    }

    /**
     * Requests with no URI are ignored. Each item gets its own wrapping callback, and the caller's
     * callback is reached only through it.
     */
    public static void addTask(HttpGet requestBase, final RequestCallback callback, final SimpleListener updateListener) {
        if (requestBase != null && requestBase.getURI() != null) {
            final QueueItem newItem;
            newItem = new QueueItem();
            newItem.requestBase = requestBase;
            newItem.updateListener = updateListener;
            queue.add(newItem);
            RequestCallback poolCallback = new RequestCallback() {
                @Override
                public void onSuccess(Response response) {
                    // On success BinaryRequestTask sets the tag to the download URL, so this
                    // clears that URL's mark.
                    loadingUrls.remove(response.getTag());
                    try {
                        if (callback != null) {
                            callback.onSuccess(response);
                        }
                        // Answers and removes queued items with the same URI. newItem is removed
                        // here too when it is still queued, but it is not called a second time.
                        Iterator<BinaryTaskPool.QueueItem> i = queue.iterator();
                        while (i.hasNext()) {
                            BinaryTaskPool.QueueItem item = i.next();
                            if (item.requestBase.getURI().equals(newItem.requestBase.getURI())) {
                                i.remove();
                                if (item != newItem && item.callback != null) {
                                    item.callback.onSuccess(response);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e(MobbApp.getAppName() + "/" + BinaryTaskPool.class.toString(), e.toString());
                    }
                    loadingUrls.remove(requestBase.getURI().toString());
                    // The freed slot lets the next stacked request start.
                    executeNextTask();
                }

                @Override
                public void onError(MobbError error) {
                    loadingUrls.remove(error.getTag());
                    // The error tag becomes this request's URL, so callers can tell which image
                    // failed.
                    error.setTag(requestBase.getURI().toString());
                    try {
                        if (callback != null) {
                            callback.onError(error);
                        }
                        Iterator<BinaryTaskPool.QueueItem> i = queue.iterator();
                        while (i.hasNext()) {
                            BinaryTaskPool.QueueItem item = i.next();
                            if (item.requestBase.getURI().equals(newItem.requestBase.getURI())) {
                                i.remove();
                                if (item != newItem && item.callback != null) {
                                    item.callback.onError(error);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("JsonTask error ", e.toString());
                    }
                    loadingUrls.remove(requestBase.getURI().toString());
                    executeNextTask();
                }
            };
            newItem.callback = poolCallback;
            executeNextTask();
        }
    }

    /**
     * Cancels only the last started task. Other running tasks go on, but all waiting items and
     * loading marks are dropped.
     */
    public static void clearQueue() {
        if (current != null) {
            current.cancel(true);
            current = null;
        }
        BinaryTaskPool.queue.clear();
        BinaryTaskPool.loadingUrls.clear();
    }


    /**
     * One pending request: the GET, its wrapping pool callback and the optional progress listener.
     */
    static class QueueItem {
        HttpGet requestBase;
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
     * 10 core threads, up to 128 in total, with idle extra threads kept for 10 seconds. Because
     * the work queue holds 10, threads beyond the core are created only once 10 tasks are already
     * waiting.
     */
    private static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
}
