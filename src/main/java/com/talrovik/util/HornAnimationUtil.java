/*
 * Decodes a fixed set of drawable resources once, scales each to the given width and a height of
 * width times ratioSeekBar, and stores the results in DateImageStorage under string keys. init is
 * the only entry point, and a static flag turns later calls into no-ops, so the width from the
 * first call is the one that sticks. Static button images use the keys in resourceKeys. The eight
 * hot and eight not animation frames use the keys hotanimation0..7 and notanimation0..7.
 */
package com.talrovik.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talrovik.R;
import com.talrovik.cache.DateImageStorage;

public class HornAnimationUtil {

    public static float ratioSeekBar = 0.18867924528301886792452830188679f;
    public static float ratioSeekBarWithoutMargins = 0.14751286348064846416382252559727f;
    public static float ratioThumb = 1.75f;
    private static boolean animationBitmapInitialized;
    /**
     * Paired by index with resources below: resourceKeys[i] names the bitmap decoded from
     * resources[i], so both arrays must keep the same order and length.
     */
    private static String[] resourceKeys = new String[]{"hotBitmap","notBitmap","notBitmapArrow","bothBitmap", "notPressedBitmap", "hotPressedBitmap","notButtonLocked","hotButtonLocked"};
    private static int[] resources = new int[]{R.drawable.hot_button_background, R.drawable.not_button_background, R.drawable.not_button_background_arrow, R.drawable.hot_or_not_button_background_default,R.drawable.not_button_on, R.drawable.hot_button_on, R.drawable.not_button_locked, R.drawable.hot_button_locked};
    public static int[] hotAnimationIds = new int[]{
            R.drawable.hot_button_background_1,
            R.drawable.hot_button_background_2,
            R.drawable.hot_button_background_3,
            R.drawable.hot_button_background_4,
            R.drawable.hot_button_background_5,
            R.drawable.hot_button_background_6,
            R.drawable.hot_button_background_7,
            R.drawable.hot_button_background_8};
    public static int[] notAnimationIds = new int[]{
            R.drawable.not_button_background_1,
            R.drawable.not_button_background_2,
            R.drawable.not_button_background_3,
            R.drawable.not_button_background_4,
            R.drawable.not_button_background_5,
            R.drawable.not_button_background_6,
            R.drawable.not_button_background_7,
            R.drawable.not_button_background_8};

    public static void init(Resources resources, int width) {
        if(!animationBitmapInitialized) {
            initStaticBitmaps(resources, width);
            initAnimationBitmaps(resources, width);
            animationBitmapInitialized = true;
        }
    }

    private static void initStaticBitmaps(Resources resources, int width) {
        for(int i=0; i<HornAnimationUtil.resources.length; i++){
            loadImage(resources, width, HornAnimationUtil.resources[i], resourceKeys[i]);
        }
    }

    private static void loadImage(Resources resources, int width, int resource, String key) {
        Bitmap tmp = BitmapFactory.decodeResource(resources, resource);
        // The height is truncated from width times ratioSeekBar, so width 1000 gives 188.67,
        // stored as 188. Filtering is off, so the scale uses no bilinear smoothing.
        Bitmap scaled = Bitmap.createScaledBitmap(tmp, width, (int)(width * ratioSeekBar), false);
        DateImageStorage.store(key, scaled);
        // createScaledBitmap can return the source itself when the size already matches, and that
        // bitmap is now stored, so the decoded one is recycled only when a separate copy was made.
        if(scaled != tmp)
            tmp.recycle();
    }

    private static void initAnimationBitmaps(Resources resources, int width){
        for(int i=0; i<hotAnimationIds.length; i++){
            loadImage(resources, width, hotAnimationIds[i], "hotanimation"+i);
        }
        for(int i=0; i<notAnimationIds.length; i++){
            loadImage(resources, width, notAnimationIds[i], "notanimation"+i);
        }
    }

}
