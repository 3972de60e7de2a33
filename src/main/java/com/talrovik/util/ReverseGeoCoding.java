/*
 * Runs the platform Geocoder off the main thread to get one address for the given position, then
 * passes its locality to the listener on the main thread. Nothing is reported when the lookup
 * throws, finds no address or the address has no locality.
 */
package com.talrovik.util;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.talrovik.app.TalrovikApp;
import com.sydaro.activity.InstActivity;
import com.sydaro.connect.SimpleListener;

import java.io.IOException;
import java.util.List;

/** Finds the city name of a location in the background and hands it to the listener. */
public class ReverseGeoCoding extends AsyncTask<Void, Void, String> {

    private static final String TAG = TalrovikApp.getAppName() + "/" + ReverseGeoCoding.class.toString();

    private InstActivity activity;
    private Location location;
    private SimpleListener listener;

    public ReverseGeoCoding(InstActivity activity, Location location, SimpleListener listener) {
        this.activity = activity;
        this.location = location;
        this.listener = listener;
    }

    @Override
    protected String doInBackground(Void... params) {
        try {
            // Asks for at most one result; the first address's locality may itself be null, which
            // onPostExecute treats as no result.
            List<Address> addresses = new Geocoder(activity).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0).getLocality();
            }
        } catch (IOException e) {
            // String.valueOf keeps Log from getting a null message.
            Log.e(TAG, String.valueOf(e.getMessage()));
        }
        return null;
    }

    @Override
    protected void onPostExecute(String city) {
        if (city != null) {
            listener.perform(city);
        }
    }
}
