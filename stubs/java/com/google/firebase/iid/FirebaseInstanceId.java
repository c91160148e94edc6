// Stand-in for Firebase's com.google.firebase.iid.FirebaseInstanceId (not on Maven Central): the
// token is generated here, kept in this stand-in's own SharedPreferences file until deleted, and a
// new token is announced to the app's instance-id service.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.provider.FirebaseInitProvider;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    private static final String PREFS_NAME = "com.google.firebase.iid";
    private static final String KEY_TOKEN = "token";
    private static final Object LOCK = new Object();

    private final Context mContext;

    private FirebaseInstanceId(Context context) {
        mContext = context;
    }

    public static FirebaseInstanceId getInstance() {
        return new FirebaseInstanceId(FirebaseInitProvider.getAppContext());
    }

    /**
     * Unlike the real getToken, which may return null until the server issues a token, this stub
     * always returns one, making a random UUID locally on the first call.
     */
    public String getToken() {
        String token;
        synchronized (LOCK) {
            SharedPreferences prefs = getPrefs();
            token = prefs.getString(KEY_TOKEN, null);
            if (token != null) {
                return token;
            }
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        mContext.startService(new Intent(ACTION_INSTANCE_ID_EVENT)
                .setPackage(mContext.getPackageName()));
        return token;
    }

    public void deleteInstanceId() throws IOException {
        synchronized (LOCK) {
            getPrefs().edit().remove(KEY_TOKEN).commit();
        }
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
