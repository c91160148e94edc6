/*
 * Lazily creates one analytics tracker for the app, using a property id read from resources, and
 * returns that same tracker on every later call.
 */
package com.solrobex.app;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class BDNApplication extends Application {

    private Tracker tracker;

    /**
     * Synchronized so two threads calling at once cannot both see null and build two trackers.
     */
    synchronized public Tracker getTracker() {
        String gaProperty = getResources().getString(R.string.app_property_id);
        if(tracker ==  null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(gaProperty);
        }
        return tracker;
    }
}
