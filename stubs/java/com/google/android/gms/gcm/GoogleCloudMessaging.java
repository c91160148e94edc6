// Stand-in for Google Play services' com.google.android.gms.gcm.GoogleCloudMessaging (not on Maven
// Central): the registration id is generated here once and kept in this stand-in's own
// SharedPreferences file.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_GCM = "gcm";

    private static final String PREFS_NAME = "com.google.android.gms.gcm";
    private static final String KEY_REGISTRATION_ID = "registration_id";
    private static final Object LOCK = new Object();

    private final Context mContext;

    private GoogleCloudMessaging(Context context) {
        mContext = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_GCM;
    }

    /**
     * Unlike the real call, which registers with the GCM servers and may throw IOException, this
     * stub ignores senderIds and returns a locally generated UUID, made once.
     */
    public String register(String... senderIds) throws IOException {
        synchronized (LOCK) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String regId = prefs.getString(KEY_REGISTRATION_ID, null);
            if (regId == null) {
                regId = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_REGISTRATION_ID, regId).commit();
            }
            return regId;
        }
    }
}
