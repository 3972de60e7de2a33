package com.talrovik.util;

import com.talrovik.fragment.ProfileFragment;
import com.sydaro.connect.Request;
import com.sydaro.connect.RequestCallback;

import java.util.HashMap;

public class HornUtils {

    /**
     *
     * @param userId - id of user to vote for
     * @param previousScreen - previous activity that opened this profile, null if unknown, optional param
     * @param requestCallback - callback to be called after vote is sent
     */
    public static void vote(boolean hot, long userId, ProfileFragment.PreviousScreen previousScreen, boolean isHotOrNot, RequestCallback requestCallback) {
        // The <user_id> placeholder is replaced below with the decimal id, e.g. 42 gives
        // "v3/horn/42/hot/".
        String resourcePath;
        if(hot) {
            resourcePath = "v3/horn/<user_id>/hot/";
        } else {
            resourcePath = "v3/horn/<user_id>/not/";
        }
        resourcePath = resourcePath.replace("<user_id>", "" + userId);
        HashMap<String, Object> params = new HashMap<String, Object>();
        // With hot-or-not, "horn" is always sent, and "rate" only for a hot vote.
        if(isHotOrNot) {
            // new logic with hot or not
            params.put("horn", 1);
            if(hot) {
                // vote for rating
                params.put("rate", 1);
            }
        } else {
            // old logic
            if (previousScreen == null || previousScreen != ProfileFragment.PreviousScreen.TOP_100) {
                if (hot) {
                    params.put("rate", 1);
                }
            }
        }
        Request.postResource(resourcePath, params, requestCallback);
    }

    public static void getHorn(RequestCallback requestCallback) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        // Asks the horn endpoint to include fans.
        params.put("fans", 1);
        Request.getResource("v3/horn/", params, requestCallback);
    }
}
