/*
 * Builds the request body for editing the user's looks by diffing the current photo list against
 * the original one, and reports to analytics when the diff is not empty.
 */
package com.talrovik.util;

import android.util.Log;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.talrovik.dto.Photo;
import com.sydaro.app.MobbApp;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditLooksHelper {

	private static final String TAG = TalrovikApp.getAppName() + "/" + EditLooksHelper.class.toString();

	/**
	 * Matching uses Photo's equals through contains. With intentLooks [A, B] and looks [B, C],
	 * "add" holds C's media fields and "delete" holds A's photo id; B appears in neither.
	 */
	public static JSONObject prepareLooksJSON(List<Photo> looks, List<Photo> intentLooks) {
		JSONObject sendData;
		try {
			sendData = new JSONObject();

			JSONArray addArray = new JSONArray();
			for (Photo p : looks) {
				if (!intentLooks.contains(p)) {
					JSONObject item = new JSONObject();
					item.put("media_id", p.getMedia_id());
					item.put("media_url", p.getMedia_url());
					item.put("thumbnail", p.getThumbnail());
					item.put("low_resolution", p.getLow_resolution());
					item.put("standard_resolution", p.getStandard_resolution());
					addArray.put(item);
				}
			}
			sendData.put("add", addArray);

			JSONArray deleteArray = new JSONArray();
			for (Photo p : intentLooks) {
				if (!looks.contains(p)) {
					deleteArray.put(p.getPhoto_id());
				}
			}
			sendData.put("delete", deleteArray);
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());

			MobbApp.showToast(MobbApp.getContext().getString(R.string.not_send_photos_message));
			// On failure an empty object is returned; trackDiffAnalytics then fails its
			// getJSONArray lookup, logs the error and reports nothing.
			sendData = new JSONObject();
		}
		return sendData;
	}

	public static void trackDiffAnalytics(JSONObject looksJSON) {
		try {
			if (looksJSON.getJSONArray("add").length() > 0
					|| looksJSON.getJSONArray("delete").length() > 0) {
				AnalyticsUtils.changeUserInfo("looks");
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage());
		}
	}
}
