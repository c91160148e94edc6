package com.talvatix.mnewsapp.push;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Hears of a new Firebase token and passes it to sendRegistrationToServer, which the app's
 * service overrides.
 */
public class MNFirebaseInstanceIDService extends FirebaseInstanceIdService {

    protected static final String TAG = MNFirebaseInstanceIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        // Called on every refresh, so a subclass sends each new token. The base does nothing with
        // it.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Hook for subclasses; the base sends nothing.
     */
    protected void sendRegistrationToServer(String token) {
    }
}
