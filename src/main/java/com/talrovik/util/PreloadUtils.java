/*
 * Fetches a user's profile from the server, stores the returned photos through ProfilePhotosDao,
 * then signals the caller. The callback carries no profile data, so callers read the stored photos
 * afterwards.
 */
package com.talrovik.util;

import android.util.Log;

import com.talrovik.app.TalrovikApp;
import com.talrovik.dao.ProfilePhotosDao;
import com.talrovik.dto.Photo;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreloadUtils {

	public static void preloadProfile(long userId, final RequestCallback onLoaded) {
		// A userId of 0 sends no request, and onLoaded is never called in that case.
		if (userId != 0) {
			String url = "v3/users/<user_id>/".replace("<user_id>", "" + userId);
			Request.getResource(url, new HashMap<String, Object>(), new RequestCallback() {
				@Override
				public void onSuccess(Response response) {
					JSONObject jsonObject = response.getJsonResult();
					try {
						if (jsonObject != null && jsonObject.has("user")) {
							// Stored photos are cleared before parsing, so a JSONException partway
							// through leaves only the photos saved up to that point.
							ProfilePhotosDao.deleteUserPhotos();

							if (jsonObject.has("photos")) {
								JSONArray jsonPhotos = jsonObject.getJSONArray("photos");
								for (int i = 0; i < jsonPhotos.length(); i++) {

									Photo photo = Response.deserializeObject(Photo.class,
											jsonPhotos.getJSONObject(i));
									ProfilePhotosDao.createPhoto(photo, i);

								}

							}

							if (jsonObject.has("photoprofile")) {
								JSONArray jsonPhotos = jsonObject.getJSONArray("photoprofile");
								for (int i = 0; i < jsonPhotos.length(); i++) {

									Photo photo = Response.deserializeObject(Photo.class,
											jsonPhotos.getJSONObject(i));
									// Both arrays number their photos from 0, so entries from
									// "photos" and "photoprofile" can share the same index.
									ProfilePhotosDao.createPhoto(photo, i);

								}

							}
						}

						// Success is reported with an empty JSON object even when the response has
						// no "user" key and nothing was stored.
						onLoaded.onSuccess(new Response(new JSONObject()));

					} catch (JSONException ex) {
						Log.e(TalrovikApp.getAppName(), ex.getMessage());
						onLoaded.onError(new MobbError());
					}
				}

				@Override
				public void onError(MobbError error) {
					Log.e(TalrovikApp.getAppName() + "My Profile Activity", error.getMessage());
					onLoaded.onError(new MobbError());
				}
			});
		}
	}

}
