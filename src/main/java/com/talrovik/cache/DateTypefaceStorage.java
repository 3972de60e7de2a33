/*
 * Loads fonts from the application's assets by path and keeps every loaded Typeface in a static
 * map, so later calls for the same path reuse it. If a load throws, the error is logged and
 * nothing is cached, so the call returns null and the next call for that path tries the asset
 * again.
 */
package com.talrovik.cache;

import android.graphics.Typeface;
import android.util.Log;

import com.talrovik.app.TalrovikApp;

import java.util.HashMap;

public class DateTypefaceStorage {

    private static HashMap<String, Typeface> typefaceHashMap = new HashMap<>();

    /**
     *
     * @param pathName :the path of the font inside asset.
     * @return Typeface, null if the file is not exist
     */
    public static Typeface getCustomTypeface(String pathName) {
        // A null path returns null at once, before the map is touched.
        if (pathName == null) {
            return null;
        }
        if (!typefaceHashMap.containsKey(pathName)) {
            Typeface typeface = null;
            try {
                typeface = Typeface.createFromAsset(TalrovikApp.getContext().getAssets(), pathName);
            } catch (Exception e) {
                Log.e(DateTypefaceStorage.class.getName(), "Could not get typeface: " + e.getMessage());
            }
            if (typeface != null) {
                typefaceHashMap.put(pathName, typeface);
            }
        }
        return typefaceHashMap.get(pathName);
    }
}
