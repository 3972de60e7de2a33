/*
 * Singleton disk cache for bitmaps built on DiskLruCache, keyed by the SHA-1 hex of each image
 * URL. The constructor uses external app storage when it is mounted and the internal cache
 * directory otherwise, then opens a cache with one value per entry. Reads decode that value
 * synchronously on the caller's thread, while storeBitmap compresses to PNG on an AsyncTask. The
 * instance is created when the class loads and reads MobbApp's context at that moment, so
 * setContext must already have run.
 */
package com.sydaro.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;
import com.sydaro.app.MobbApp;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageDownloader {
    private static ImageDownloader ourInstance = new ImageDownloader();

    private File cacheDir;
    private DiskLruCache diskLruCache;

    public static ImageDownloader getInstance() {
        return ourInstance;
    }

    private ImageDownloader() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            cacheDir = MobbApp.getContext().getExternalFilesDir(null);
        } else {
            cacheDir = MobbApp.getContext().getCacheDir();
        }
        // If opening the cache throws, cacheDir stays set but diskLruCache stays null. Later
        // lookups then end in getFile's NullPointerException handler and return null.
        if (cacheDir != null) {
            if (!cacheDir.exists()) cacheDir.mkdirs();
            try {
                // Version 0, one value per key, and a size limit of 50 * 1024 * 1024 = 52,428,800
                // bytes.
                diskLruCache = DiskLruCache.open(cacheDir, 0, 1, 50 * 1024 * 1024);
            } catch (IOException e) {
                Log.e("DiskLru ", e.getMessage());
            }
        }
    }

    /**
     * Returns the snapshot for the URL's hashed key, or null on a miss, when there is no cache
     * directory, or when the lookup throws. Whoever receives a snapshot must close it.
     */
    public DiskLruCache.Snapshot getFile(String url) {
        DiskLruCache.Snapshot descriptor=null;
        if (cacheDir != null) {
            String fileName;
            try {
                fileName = getFileNameForUrl(url);
                descriptor=diskLruCache.get(fileName);
            } catch (IOException e) {
                Log.e("Instarepost/ImageDownloader", e.getMessage());
            } catch (NullPointerException ne) {
                Log.e("Instarepost/ImageDownloader", ne.toString());
            }
        }
        return descriptor;
    }

    public Bitmap getBitmapFromFileCache(String url) {
        Bitmap bitmap = null;
        if (cacheDir != null) {
            DiskLruCache.Snapshot file = getFile(url);
            if (file != null) {
                // Reads value index 0, the only value per entry, and closes the snapshot right
                // after decoding. Data that cannot be decoded gives a null bitmap.
                bitmap = BitmapFactory.decodeStream(file.getInputStream(0));
                file.close();
                if (bitmap != null) {
                    try {
                        // Reports the bitmap's size in bytes. For example, a 100x100 ARGB_8888
                        // bitmap has 400 row bytes times 100 rows, which is 40,000.
                        MobbApp.runtime.trackFree(bitmap.getRowBytes() * bitmap.getHeight());
                    } catch (NullPointerException n) {
                        Log.d(MobbApp.getAppName() + "/" + ImageDownloader.class.toString(), "Null pointer in track free");
                    }
                }
            }
        }
        return bitmap;
    }

    /**
     * Returns at once. The encode and write happen later on a background task, so a read straight
     * after this call can still miss.
     */
    public void storeBitmap(final String url, final Bitmap bitmap) {
        if (cacheDir != null) {
            AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String fileName = getFileNameForUrl(url);
                        // DiskLruCache returns null while another edit for the same key is open,
                        // and in that case the write is skipped.
                        DiskLruCache.Editor editor = diskLruCache.edit(fileName);
                        if (editor != null) {
                            OutputStream outputStream = editor.newOutputStream(0);
                            // PNG is lossless, so the quality value 100 has no effect for this
                            // format.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            outputStream.flush();
                            outputStream.close();
                            diskLruCache.flush();
                            // Nothing is visible to readers until commit publishes the written
                            // value.
                            editor.commit();
                        }
                    } catch (NullPointerException ne) {
                        Log.e("Instarepost/ImageDownloader", ne.toString());
                    } catch (IOException e) {
                        Log.e("Instarepost/ImageDownloader", e.toString());
                    } catch (Exception e) {
                        Log.e("Instarepost/ImageDownloader", e.toString());
                    }
                    return null;
                }
            };
            asyncTask.execute();
        }
    }


    /**
     * Hex-encodes each digest byte as two lowercase digits. Adding 0x100 forces a three-digit
     * string and substring(1) drops the leading 1, so byte 0x0a becomes 0x10a, then "10a", then
     * "0a". SHA-1 gives 20 bytes, so names are 40 characters long. Returns null if SHA-1 is
     * unavailable.
     */
    public static String getFileNameForUrl(String url) {
        String fileName = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");
            digest.update(url.getBytes());
            byte[] byteData = digest.digest();
            StringBuffer sb = new StringBuffer();
            for (int index = 0; index < byteData.length; index++) {
                sb.append(Integer.toString((byteData[index] & 0xff) + 0x100, 16).substring(1));
            }
            fileName =  sb.toString();
        } catch (NoSuchAlgorithmException e) {
            Log.e("Instarepost/ImageDownloader", "no such algorithm: " + e.toString());
        }
        return fileName;
    }
}
