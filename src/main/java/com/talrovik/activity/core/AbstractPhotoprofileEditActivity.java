/*
 * Saves the user's chosen profile photos. onChoose places a photo into the inherited photoprofile
 * list, replacing a photo of the same category. save then serializes that list with
 * prepareJSONSendData and posts it as the "photos" parameter. The screen closes only after a
 * successful post; on error it shows a generic error and logs the message.
 */
package com.talrovik.activity.core;

import android.util.Log;

import com.talrovik.activity.PhotoprofileEditActivity;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPhotoprofileEditActivity extends ChooseFromInstagramActivity {
    protected void save() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("photos", prepareJSONSendData());

        // Asynchronous, so finish runs later, from the callback, and only when the server answers
        // with success.
        Request.postResource("v3/photoprofile/", params, new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                finish();
            }

            @Override
            public void onError(MobbError e) {
                TalrovikApp.showSomeError();
                Log.e(TalrovikApp.getAppName() + "/" + PhotoprofileEditActivity.class.toString(), e.getMessage());
            }
        });
    }

    /**
     * Replaces the first photo whose category id matches, at the same position. For example, with
     * [cat1, cat2, cat3] and a new cat2 photo, the old one at index 1 is removed and the new one
     * is inserted at index 1. If nothing matches, index stays 0 and the photo is added at the
     * front.
     */
    protected void onChoose(Photo choosen, int categoryId, String categoryName) {
        // The category is set before the loop because the loop compares against choosen's category
        // id.
        choosen.setCategory_id(categoryId);
        choosen.setCategory_name(categoryName);
        int index = 0;
        for (int i = 0; i < photoprofile.size(); i++) {
            Photo p = photoprofile.get(i);
            if (p.getCategory_id() == choosen.getCategory_id()) {
                photoprofile.remove(p);
                index = i;
                // Breaking right after the remove stops the loop from reading indexes that have
                // shifted.
                break;
            }
        }
        photoprofile.add(index, choosen);
    }

    @Override
    protected String prepareJSONSendData() {
        JSONArray array = new JSONArray();
        for (Photo p : photoprofile) {
            try {
                JSONObject o = new JSONObject();
                // Photos without a standard resolution URL are skipped and do not appear in the
                // array.
                if (p.getStandard_resolution() != null) {
                    o.put("media_id", p.getMedia_id());
                    o.put("media_url", p.getMedia_url());
                    o.put("thumbnail", p.getThumbnail());
                    o.put("low_resolution", p.getLow_resolution());
                    o.put("standard_resolution", p.getStandard_resolution());
                    o.put("category_id", p.getCategory_id());
                    o.put("category_name", p.getCategory_name());
                    array.put(o);
                }
            } catch (JSONException e) {
                Log.e(TalrovikApp.getAppName() + "/" + PhotoprofileEditActivity.class.toString(), e.getMessage());
            }
        }
        return array.toString();
    }
}
