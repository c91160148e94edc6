/*
 * Supplies the base subscription manager with the application's Base64-encoded public key through
 * getPublicKey, and passes the activity straight to the superclass.
 */
package com.solrobex.app.inapp;

import android.app.Activity;

import com.talvatix.mnewsapp.inapp.MNSubscriptionManager;

public class BDNSubscriptionManager extends MNSubscriptionManager {

    public BDNSubscriptionManager(Activity activity) {
        super(activity);
    }

    @Override
    protected String getPublicKey() {
        // Base64-encoded public key of the application
        StringBuilder sb = new StringBuilder();

        sb.append("YOUR_BASE64_ENCODED_PUBLIC_KEY");

        return sb.toString();
    }

}
