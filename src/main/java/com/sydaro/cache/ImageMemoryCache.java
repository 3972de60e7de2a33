/*
 * Singleton in-memory LRU cache of bitmaps keyed by URL. Its byte budget is one eighth of the
 * app's memory class, and entries are weighed by their bitmap bytes.
 */
package com.sydaro.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.sydaro.app.MobbApp;

public class ImageMemoryCache {
    private static ImageMemoryCache ourInstance = new ImageMemoryCache();

    public static ImageMemoryCache getInstance() {
        return ourInstance;
    }


    private LruCache<String, Bitmap> mMemoryCache;

    private ImageMemoryCache() {

        // Falls back to 4 MB when no context or ActivityManager is available. For example, a
        // memory class of 64 gives 64 * 1,048,576 / 8 = 8,388,608 bytes of cache.
        int memCache = 4;
        if (MobbApp.getContext() != null) {
            Object memInfo = MobbApp.getContext().getSystemService(Context.ACTIVITY_SERVICE);
            if (memInfo != null && memInfo instanceof ActivityManager) {
                memCache = ((ActivityManager) memInfo).getMemoryClass();
            }
        }

        final int MEGA = 1024 * 1024;
        final int cacheSize = (MEGA * memCache) / 8;

        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Weighing entries in bytes makes cacheSize a byte limit rather than an entry
                // count.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public void addBitmapToMemCache(String url, Bitmap bitmap) {
        synchronized (mMemoryCache) {
            // The first bitmap stored for a URL wins: a later one for the same URL is dropped, and
            // null URLs are ignored.
            if (url != null && getBitmapFromMemCache(url) == null) {
                mMemoryCache.put(url, bitmap);
            }
        }
    }


    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    public void clear() {
        mMemoryCache.evictAll();
        Log.d(MobbApp.getAppName() + "/" + ImageMemoryCache.class.toString(), "Memory cache cleared");
    }
}
