// Stand-in for Google Play services' com.google.android.gms.analytics.Tracker (not on Maven
// Central): a hit is written to the log instead of being sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "Tracker";

    private final String mTrackingId;
    private String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new HashMap<String, String>(hit);
        if (mScreenName != null) {
            params.put("&cd", mScreenName);
        }
        Log.d(TAG, mTrackingId + " hit " + params);
    }
}
