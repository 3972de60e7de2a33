/*
 * Runs the same once-only decode, scale and store routine as HornAnimationUtil, with a smaller
 * set: six static images and four frames per animation (the 1st, 3rd, 5th and 8th), stored under
 * hotanimation0..3 and notanimation0..3. It shares key names with HornAnimationUtil in
 * DateImageStorage but keeps its own initialized flag, so running both inits stores under the same
 * keys twice.
 */
package com.talrovik.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talrovik.R;
import com.talrovik.cache.DateImageStorage;

public class HornAnimationUtilLite {

    private static boolean animationBitmapInitialized;
    public static float ratioSeekBar = 0.18867924528301886792452830188679f;
    /**
     * Paired by index with resourceKeys, so the two arrays must stay equal in length and order.
     */
    private static int[] resources = new int[]{R.drawable.not_button_background_arrow, R.drawable.hot_or_not_button_background_default,R.drawable.not_button_on, R.drawable.hot_button_on, R.drawable.not_button_locked, R.drawable.hot_button_locked};
    private static String[] resourceKeys = new String[]{"notBitmapArrow","bothBitmap", "notPressedBitmap", "hotPressedBitmap","notButtonLocked","hotButtonLocked"};
    /**
     * The index in the stored key follows the array position, not the drawable number:
     * hotanimation3 holds hot_button_background_8.
     */
    public static int[] hotAnimationIds = new int[]{
            R.drawable.hot_button_background_1,
            R.drawable.hot_button_background_3,
            R.drawable.hot_button_background_5,
            R.drawable.hot_button_background_8};
    public static int[] notAnimationIds = new int[]{
            R.drawable.not_button_background_1,
            R.drawable.not_button_background_3,
            R.drawable.not_button_background_5,
            R.drawable.not_button_background_8};

    public static void init(Resources resources, int width) {
        if(!animationBitmapInitialized) {
            initStaticBitmaps(resources, width);
            initAnimationBitmaps(resources, width);
            animationBitmapInitialized = true;
        }
    }

    private static void initStaticBitmaps(Resources resources, int width) {
        for(int i=0; i<HornAnimationUtilLite.resources.length; i++){
            loadImage(resources, width, HornAnimationUtilLite.resources[i], resourceKeys[i]);
        }
    }

    private static void loadImage(Resources resources, int width, int resource, String key) {
        Bitmap tmp = BitmapFactory.decodeResource(resources, resource);
        // The height is (int)(width * ratioSeekBar), truncated, so width 1000 yields 188.
        Bitmap scaled = Bitmap.createScaledBitmap(tmp, width, (int)(width * ratioSeekBar), false);
        DateImageStorage.store(key, scaled);
        tmp.recycle();
    }

    private static void initAnimationBitmaps(Resources resources, int width){
        for(int i=0; i<hotAnimationIds.length; i++){
            loadImage(resources, Math.round(width), hotAnimationIds[i], "hotanimation"+i);
        }
        for(int i=0; i<notAnimationIds.length; i++){
            loadImage(resources, Math.round(width), notAnimationIds[i], "notanimation"+i);
        }
    }

}
