/*
 * Takes a registration token, starts its background registration through MNFirebaseUtilities, and
 * subscribes this install to two fixed messaging topics. The subscriptions do not wait for the
 * registration or check its result.
 */
package com.solrobex.app.push;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.talvatix.mnewsapp.push.MNFirebaseInstanceIDService;
import com.talvatix.mnewsapp.push.MNFirebaseUtilities;

public class BDNFirebaseInstanceIDService extends MNFirebaseInstanceIDService {
    @Override
    protected void sendRegistrationToServer(String token) {
        MNFirebaseUtilities firebaseUtil = new MNFirebaseUtilities(getApplicationContext());
        Log.d(TAG, "Registering token");
        firebaseUtil.registerInBackground(token);

        FirebaseMessaging.getInstance().subscribeToTopic("AllEnglishAndroid");
        FirebaseMessaging.getInstance().subscribeToTopic("AllBanglaAndroid");
    }
}
