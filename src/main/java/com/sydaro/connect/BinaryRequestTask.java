/*
 * Downloads one image over HttpURLConnection in the background, decodes it to a bitmap, and hands
 * it to both the disk cache and the memory cache before reporting. As the stream is read, progress
 * percentages are published and passed to the optional listener. The result goes to the callback
 * as onSuccess, carrying the bitmap and its URL tag, or as onError, carrying a code and a message.
 * The success, errorMessage, errorCode, callback and requestBase fields are inherited from
 * RequestTask.
 */
package com.sydaro.connect;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.sydaro.app.MobbApp;
import com.sydaro.cache.DefaultImageStorage;
import com.sydaro.cache.ImageDownloader;
import com.sydaro.cache.ImageMemoryCache;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.methods.HttpRequestBase;

public class BinaryRequestTask extends RequestTask {

    private SimpleListener updateListener;

    public BinaryRequestTask(HttpRequestBase requestBase, SimpleListener updateListener) {
        super(requestBase);
        this.updateListener = updateListener;
    }

    @Override
    protected void onPostExecute(Response response) {
        // success becomes true only after a bitmap decodes, so every other path is reported as an
        // error.
        if (success) {
            callback.onSuccess(response);
        } else {
            // Codes set in doInBackground are 1 for a failed read, an IO error or a bad argument,
            // 2 for an illegal state, and 3 for not found. The out-of-memory path sets no code or
            // message.
            MobbError error = new MobbError();
            error.setMessage(errorMessage);
            error.setErrorCode(errorCode);
            callback.onError(error);
        }
    }

    @Override
    protected Response doInBackground(Void... arg0) {
        // Starts with the loading placeholder, so every failure path still returns a Response.
        Response response = new Response(DefaultImageStorage.getDefaultImage(DefaultImageStorage.LOADING_THUMB));
        try {
            // The same URI string is the key for both caches and the tag of a successful response.
            final String url = requestBase.getURI().toString();
            URL imageUrl = new URL(requestBase.getURI().toString());
            HttpURLConnection conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setInstanceFollowRedirects(true);
            // This is -1 when the server sends no length, and readStream then skips progress
            // updates.
            int lenghtOfFile = conn.getContentLength();
            InputStream streamData = conn.getInputStream();
            byte[] storage = readStream(streamData, lenghtOfFile);
            streamData.close();

            if(storage != null){
                Bitmap bitmap = BitmapFactory.decodeByteArray(storage, 0, storage.length);
                if(bitmap != null) {
                    // The disk write runs on its own AsyncTask, so this call does not wait for it.
                    ImageDownloader.getInstance().storeBitmap(url, bitmap);
                    ImageMemoryCache.getInstance().addBitmapToMemCache(url, bitmap);
                    try {
                        MobbApp.runtime.trackFree(bitmap.getRowBytes() * bitmap.getHeight());
                    } catch (NullPointerException n) {
                        Log.d(MobbApp.getAppName() + "/" + ImageDownloader.class.toString(), "Null pointer in track free");
                    }
                    response = new Response(bitmap, url, false);
                    success = true;
                }
            }else{
                errorMessage = "Download failed";
                Log.e(MobbApp.getAppName() + "/" + BinaryRequestTask.class.toString(), errorMessage);
                errorCode = 1;
            }

        } catch (FileNotFoundException e) {
            // getInputStream raises this for HTTP not-found responses, and it maps to code 3.
            Log.e(MobbApp.getAppName() + "/" + BinaryRequestTask.class.toString(), e.toString());
            errorMessage = e.getMessage();
            errorCode = 3;
        } catch (IOException e) {
            Log.e(MobbApp.getAppName() + "/" + BinaryRequestTask.class.toString(), e.toString());
            errorMessage = e.getMessage();
            errorCode = 1;
        } catch (IllegalStateException e) {
            Log.e(MobbApp.getAppName() + "/" + BinaryRequestTask.class.toString(), e.toString());
            errorMessage = e.getMessage();
            errorCode = 2;
        } catch (OutOfMemoryError o) {
            // Empties the memory cache. success stays false, so the placeholder is reported
            // through onError.
            ImageMemoryCache.getInstance().clear();
        }catch (IllegalArgumentException i) {
            errorMessage = i.getMessage();
            Log.e(MobbApp.getAppName() + "/" + BinaryRequestTask.class.toString(), errorMessage);
            errorCode = 1;
        }
        return response;
    }

    @Override
    protected void onProgressUpdate(Object... progress) {
        if (updateListener != null) {
            updateListener.perform(progress);
        }
    }

    /**
     * Reads in 1 KB chunks and publishes the URL and a percentage after each chunk. For example,
     * 2048 of 8192 bytes gives 2048 * 100 / 8192 = 25. A failed read returns null instead of
     * throwing.
     */
    public byte[] readStream(InputStream stream, int lenghtOfFile) throws IOException {
        byte[] storage = null;
        try {
            byte[] buffer = new byte[1024];
            List<Byte> byteList = new ArrayList<Byte>();
            int bytesRead = 0;
            int total = 0;
            while ((bytesRead = stream.read(buffer, 0, buffer.length)) != -1) {
                for (int i = 0; i < bytesRead; i++) {
                    byteList.add(buffer[i]);
                }
                total += bytesRead;
                if(lenghtOfFile > 0){
                    publishProgress(requestBase.getURI().toString(),(total * 100) / lenghtOfFile);
                }
            }
            // Copies the boxed bytes into a primitive array whose size is the total number of
            // bytes read.
            storage = new byte[byteList.size()];
            for (int i = 0; i < byteList.size(); i++) {
                storage[i] = byteList.get(i);
            }
        } catch (IOException e) {
            storage = null;
        }
        return storage;
    }
}
