/*
 * Queues JSON requests and starts them on a bounded thread pool, wrapping each caller's callback
 * so the pool hears about completion. Pending tasks sit in a Stack, so the most recently added one
 * is popped first. When MobbApp.JSON_MULTI_THREAD_ENABLED is false, the inProgress flag keeps one
 * task running at a time and each completion pops the next; when it is true, every addTask starts
 * a task at once. The wrapped callbacks pass results to Request.onSuccess and Request.onError
 * before the caller sees them.
 */
package com.sydaro.connect;

import android.util.Log;

import com.sydaro.app.MobbApp;

import java.util.Stack;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.client.methods.HttpRequestBase;

public class JsonTaskPool {
    private static JsonTaskPool ourInstance = new JsonTaskPool();
    private JSONRequestTask current;
    private Boolean inProgress = false;
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Holds at most 10 waiting runnables; once all MAXIMUM_POOL_SIZE threads are busy and this
     * queue is full, the executor's default policy rejects further tasks with
     * RejectedExecutionException.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(10);

    /**
     * An {@link java.util.concurrent.Executor} that can be used to execute tasks in parallel.
     */
    private static final Executor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(MobbApp.CORE_POOL_SIZE, MobbApp.MAXIMUM_POOL_SIZE, MobbApp.KEEP_ALIVE_TIME,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);


    public static JsonTaskPool getInstance() {
        return ourInstance;
    }

    Stack<JSONRequestTask> queue = new Stack<JSONRequestTask>();

    private JsonTaskPool() {


    }

    private void executeNextTask(){
        // In single-thread mode nothing starts while a task is in progress, and the flag is raised
        // before executing so later calls wait for this task's completion.
        if (!queue.isEmpty() &&(MobbApp.JSON_MULTI_THREAD_ENABLED||inProgress == false)) {
            if(!MobbApp.JSON_MULTI_THREAD_ENABLED) {
                setInProgress(true);
            }
            current = queue.pop();
            current.exec(THREAD_POOL_EXECUTOR);
        }
    }

    public void addTask(final HttpRequestBase requestBase, RequestCallback r, boolean checkResult) {
        final JSONRequestTask newItem = new JSONRequestTask(requestBase,checkResult);
        queue.add(newItem);
        final RequestCallback callback = r;

        RequestCallback poolCallback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                try {
                    // The response is tagged with the request URI before any listener sees it.
                    response.setTag(requestBase.getURI().toString());
                    if(!MobbApp.JSON_MULTI_THREAD_ENABLED) {
                        setInProgress(false);
                    }
                    Request.onSuccess(response);
                    if(callback!= null) {
                        callback.onSuccess(response);
                    }
                } catch (Exception e) {
                    // Exceptions from the listeners are only logged, so the queue still advances
                    // to the next task.
                    Log.e(MobbApp.getAppName()+"/" + JsonTaskPool.class.toString(), e.toString());
                }
                if(!MobbApp.JSON_MULTI_THREAD_ENABLED) {
                    setInProgress(false);
                }
                executeNextTask();
            }

            @Override
            public void onError(MobbError error) {
                if(!MobbApp.JSON_MULTI_THREAD_ENABLED) {
                    setInProgress(false);
                }
                try {
                    error.setTag(requestBase.getURI().toString());
                    Request.onError(error);
                    if(callback!= null){
                        callback.onError(error);
                    }
                } catch (Exception e) {
                    Log.e("JsonTask error ", e.toString());
                }
                executeNextTask();
            }
        };
        // The wrapper must be attached before executeNextTask, which may pop and run this task
        // immediately and would otherwise leave it without a callback.
        newItem.setOnLoadCompleteListener(poolCallback);

        executeNextTask();
    }

    /**
     * Clear JSON task queue
     */
    public void clearQueue(){
        queue.clear();
        if(current!=null){
            // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the wrapped
            // callback never fires for it and the flag has to be reset here.
            current.cancel(true);
            current = null;
        }
        if(!MobbApp.JSON_MULTI_THREAD_ENABLED) {
            setInProgress(false);
        }
    }

    synchronized private void setInProgress(Boolean newInProgressValue ){
        if(!MobbApp.JSON_MULTI_THREAD_ENABLED) {
            this.inProgress = newInProgressValue;
        }
    }
}
