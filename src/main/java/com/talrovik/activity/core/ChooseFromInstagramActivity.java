/*
 * Holds shared state and Instagram feed parsing for screens that let the user pick photos. The
 * profile photo list and the looks list come from ProfilePhotosDao when the activity object is
 * constructed, with true and false arguments. readFeed parses one page of a feed response. It
 * updates the paging cursor and end-of-feed flag, records the first item's avatar and, unless only
 * the avatar is wanted, appends each item to photos. Subclasses decide through prepareJSONSendData
 * how their selection is serialized.
 */
package com.talrovik.activity.core;

import android.util.Log;

import com.talrovik.app.TalrovikApp;
import com.talrovik.dao.ProfilePhotosDao;
import com.talrovik.dto.Photo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChooseFromInstagramActivity extends DateInstActivity {

    protected boolean isAllDataLoaded;
    /**
     * Cursor for the next page. It keeps its last value once the end of the feed is reached.
     */
    protected String next_max_id = "";
    protected String instagramAvatar = "";
    protected List<Photo> photos = new ArrayList<>();
    protected ArrayList<Photo> photoprofile = ProfilePhotosDao.getPhotos(true);
    protected List<Photo> looks = ProfilePhotosDao.getPhotos(false);

    protected abstract String prepareJSONSendData();


    /**
     * Returns whether a loader row for more pages should be shown. A next_max_id of "0", or a
     * missing or null one, marks the end and returns false. Any other value is stored and returns
     * true. With no pagination object at all, the flags are left unchanged and the method returns
     * true.
     */
    protected boolean readFeed(JSONObject json, boolean readOnlyAvatar) {
        boolean addLoader = true;
        try {
            JSONArray data = json.getJSONArray("data");
            if (json.has("pagination") && !json.isNull("pagination")) {
                JSONObject pagination = json.getJSONObject("pagination");
                if (pagination.has("next_max_id") && !pagination.isNull("next_max_id")) {
                    String new_next_max_id = pagination.getString("next_max_id");
                    if (new_next_max_id.equals("0")) {
                        isAllDataLoaded = true;
                        addLoader = false;
                    } else {
                        isAllDataLoaded = false;
                        next_max_id = new_next_max_id;
                    }
                } else {
                    isAllDataLoaded = true;
                    addLoader = false;
                }
            }

            if (data.length() > 0) {
                // The avatar is taken from the first item's user, on every page that has items.
                instagramAvatar = ((JSONObject) data.get(0)).getJSONObject("user").getString("profile_picture");
            }
            if (!readOnlyAvatar) {
                for (int i = 0; i < data.length(); i++) {
                    // The per-item try lets a malformed item be logged and skipped while the rest
                    // still parse. A photo is added only after all its fields were read.
                    try {
                        JSONObject obj = (JSONObject) data.get(i);
                        JSONObject jsonImages = obj.getJSONObject("images");
                        JSONObject thumb = jsonImages.getJSONObject("thumbnail");
                        Photo photo = new Photo();
                        String thumbUrl = thumb.getString("url");
                        photo.setMedia_id(obj.getString("id"));
                        photo.setMedia_url(obj.getString("link"));
                        photo.setThumbnail(thumbUrl);
                        photo.setStandard_resolution(jsonImages.getJSONObject("standard_resolution").getString("url"));
                        photo.setLow_resolution(jsonImages.getJSONObject("low_resolution").getString("url"));
                        photos.add(photo);
                    } catch (JSONException e) {
                        Log.e(TalrovikApp.getAppName() + "/" + getClass().getName(), e.getMessage());
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TalrovikApp.getAppName() + "/" + getClass().getName(), e.getMessage());
        }
        return addLoader;
    }
}
