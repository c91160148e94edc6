// Stand-in for Firebase's com.google.firebase.messaging.FirebaseMessaging (not on Maven Central):
// the subscribed topics are kept as a String set under "topics" in this stand-in's own
// SharedPreferences file "com.google.firebase.messaging".
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.provider.FirebaseInitProvider;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final String PREFS_NAME = "com.google.firebase.messaging";
    private static final String KEY_TOPICS = "topics";
    private static final Object LOCK = new Object();

    private final Context mContext;

    private FirebaseMessaging(Context context) {
        mContext = context;
    }

    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseInitProvider.getAppContext());
    }

    public void subscribeToTopic(String topic) {
        updateTopic(topic, true);
    }

    public void unsubscribeFromTopic(String topic) {
        updateTopic(topic, false);
    }

    /**
     * Unlike the real calls, which register with the Firebase servers, subscribing and
     * unsubscribing here only add to or remove from the locally stored topic set.
     */
    private void updateTopic(String topic, boolean subscribe) {
        synchronized (LOCK) {
            SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> topics = new HashSet<String>(
                    prefs.getStringSet(KEY_TOPICS, Collections.<String>emptySet()));
            if (subscribe) {
                topics.add(topic);
            } else {
                topics.remove(topic);
            }
            prefs.edit().putStringSet(KEY_TOPICS, topics).commit();
        }
    }
}
