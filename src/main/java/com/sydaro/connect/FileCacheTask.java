/*
 * Looks an image up in the file cache on a background thread and copies any hit into the memory
 * cache. Back on the UI thread it either returns the bitmap or, on a miss, queues a network GET
 * for the same URL on BinaryTaskPool. The callback must be set with setOnLoadCompleteListener
 * before the task runs, because onPostExecute calls it directly on a hit and on the error path.
 */
package com.sydaro.connect;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.sydaro.app.MobbApp;
import com.sydaro.cache.ImageDownloader;
import com.sydaro.cache.ImageMemoryCache;

import java.util.concurrent.Executor;

import org.apache.http.client.methods.HttpGet;

public class FileCacheTask extends AsyncTask<Void, Void, Bitmap> {

    protected String resourcePath;
    protected SimpleListener updateListener;
    protected RequestCallback callback;

    public FileCacheTask(String resourcePath, SimpleListener l) {
        this.resourcePath = resourcePath;
        this.updateListener = l;
    }

    public void setOnLoadCompleteListener(RequestCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            Response response = new Response(bitmap, resourcePath, false);
            callback.onSuccess(response);
        } else {
            // A miss falls through to a network download only while Request.setLoadImages has not
            // turned loading off; otherwise the caller gets error code 1024.
            if (Request.isLoadImages() == true) {
                HttpGet httpget = new HttpGet(resourcePath);
                BinaryTaskPool.addTask(httpget, callback, updateListener);
            } else {
                MobbError error = new MobbError();
                error.setMessage("request is load images = false");
                error.setErrorCode(1024);
                callback.onError(error);
            }
        }
    }

    protected Bitmap doInBackground(Void... params) {

        try {
            Bitmap bitmap = ImageDownloader.getInstance().getBitmapFromFileCache(resourcePath);
            if (bitmap != null)
                ImageMemoryCache.getInstance().addBitmapToMemCache(resourcePath, bitmap);
            return bitmap;
        } catch (java.lang.OutOfMemoryError o) {
            ImageMemoryCache.getInstance().clear();
        } catch (Exception e) {
            Log.e(MobbApp.getAppName() + "/Request", e.toString());
        }
        return null;

    }

    public void exec(Executor exec) {
        // From Honeycomb on, the given executor is used; earlier versions ignore it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.executeOnExecutor(exec);
        } else {
            super.execute();
        }
    }
}
