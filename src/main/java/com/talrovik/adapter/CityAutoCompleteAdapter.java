/*
 * Fills an autocomplete field with city names from the server. The filter does no filtering of its
 * own: it passes the typed text through to publishResults, which calls loadCities. Each accepted
 * reply replaces the adapter's items with the returned city_name values. The query field holds the
 * latest text so that replies to earlier keystrokes are ignored.
 */
package com.talrovik.adapter;

import android.content.Context;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.talrovik.app.TalrovikApp;
import com.sydaro.connect.MobbError;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;
import com.sydaro.connect.Response;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * City suggestions for a city field: the typed text is sent to v3/cities/ and the found city names are shown.
 */
public class CityAutoCompleteAdapter extends ArrayAdapter<String> {

    private static final String TAG = TalrovikApp.getAppName() + "/" + CityAutoCompleteAdapter.class.toString();

    private String query = "";

    private Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null constraint, such as after the field is cleared, still sends a request, with
            // an empty query.
            results.values = constraint == null ? "" : constraint.toString();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            loadCities((String) results.values);
        }
    };

    public CityAutoCompleteAdapter(Context context) {
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<String>());
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    // Runs on the UI thread; an answer for an older text than the last typed one is dropped
    private void loadCities(final String text) {
        // Set before the request goes out so that onSuccess compares each reply against the newest
        // text.
        query = text;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("query", text);
        Request.getResource("v3/cities/", params, new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // The comparison is by content, so retyping the same text accepts any reply sent
                // for it.
                if (!text.equals(query)) {
                    return;
                }
                try {
                    JSONArray cities = response.getJsonResult().getJSONArray("cities");
                    // Notifications stay off while clearing and adding, so the list redraws once
                    // at notifyDataSetChanged instead of once per item.
                    setNotifyOnChange(false);
                    clear();
                    for (int i = 0; i < cities.length(); i++) {
                        add(cities.getJSONObject(i).getString("city_name"));
                    }
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                }
            }

            @Override
            public void onError(MobbError error) {
                Log.e(TAG, error.getMessage());
            }
        });
    }
}
