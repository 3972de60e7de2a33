/*
 * Two location helpers for entering a city. getCity reads the last known network location, keeps
 * it in a field for getLocation, and hands it to ReverseGeoCoding, whose first callback parameter
 * is passed on as the city name. checkCityName asks the server for cities matching a query and
 * calls back only when one returned name matches exactly, ignoring case.
 */
package com.talrovik.util;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;

import com.talrovik.R;
import com.talrovik.app.TalrovikApp;
import com.sydaro.activity.InstActivity;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;
import com.sydaro.connect.SimpleListener;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CityUtil {

    /**
     * Holds the location from the latest getCity call; it is null before any call or when the
     * provider had no fix.
     */
    private Location location;

    public void getCity(final InstActivity activity, final SimpleListener onSuccess) {
        LocationManager locationManager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
        location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // With no cached fix neither a lookup nor the callback happens, so the caller gets no
        // signal that it failed.
        if (location != null) {
            ReverseGeoCoding reverseGeoCoding = new ReverseGeoCoding(activity, location, new SimpleListener() {

                @Override
                public void perform(Object... params) {
                    onSuccess.perform((String) params[0]);
                }
            });
            reverseGeoCoding.execute();
        }
    }

    public void checkCityName(final InstActivity activity, final String cityName, final SimpleListener onSuccess) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("query", cityName);
        activity.showProgressDialog();
        Request.getResource("v3/cities/", params, new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                activity.hideProgressDialog();
                try {
                    JSONArray cities = (response.getJsonResult()).getJSONArray("cities");
                    for (int i = 0; i < cities.length(); i++) {
                        JSONObject city = cities.getJSONObject(i);
                        String cn = city.getString("city_name");
                        // Only a full case-insensitive match counts: "paris" accepts "Paris", but
                        // "Pari" fails even if the server returns "Paris" for it.
                        if (cn.toLowerCase().equals(cityName.toLowerCase())) {
                            // The listener gets no arguments, and the loop stops at the first
                            // match.
                            onSuccess.perform();
                            return;
                        }
                    }
                    TalrovikApp.showToast(activity.getString(R.string.entered_incorrect_city));
                } catch (JSONException e) {
                    TalrovikApp.showToast("Occurred an error during city check: " + e.getMessage());
                }
            }

            @Override
            public void onError(MobbError error) {
                activity.hideProgressDialog();
                TalrovikApp.showToast("Occurred an error during city check: " + error.getErrorCode());
            }
        });
    }

    public Location getLocation() {
        return location;
    }
}
