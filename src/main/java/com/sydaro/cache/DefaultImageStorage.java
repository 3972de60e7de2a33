/*
 * Process-wide map of placeholder bitmaps by key. BinaryRequestTask returns the LOADING_THUMB
 * entry when a download fails, and that entry is null until something stores it.
 */
package com.sydaro.cache;

import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

public abstract class DefaultImageStorage {

    public static final String LOADING_THUMB = "loading_thumb";

    private static Map<String,Bitmap> images = new HashMap<String, Bitmap>();

    public static Bitmap getDefaultImage(String key){
        return images.get(key);
    }

    public static void store(String key,Bitmap bitmap){
        images.put(key,bitmap);
    }
}
