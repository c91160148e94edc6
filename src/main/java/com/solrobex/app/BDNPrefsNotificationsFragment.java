/*
 * Keeps the notification preferences screen in step with stored values: it loads the preference
 * XML, shows each list's current choice as its summary, and listens for changes on the default
 * shared preferences. A change to the topic choice also updates the app's messaging topic
 * subscriptions. The listener is registered in onCreate and removed in onDestroy, so it lives
 * exactly as long as the fragment.
 */
package com.solrobex.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.firebase.messaging.FirebaseMessaging;
import com.talvatix.mnewsapp.preferences.PreferenceFragment;

public class BDNPrefsNotificationsFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = BDNPrefsNotificationsFragment.class.getSimpleName();
    private SharedPreferences sp;
    /**
     * The real keys come from string resources in onCreate; until then they are empty.
     */
    private String KEY_PREF_NOTIFICATION_TIME = "";
    private String KEY_PREF_NOTIFICATION_TOPIC = "";
    private String[] mNotificationTimes;
    private String[] mNotificationTopics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_fmt_notifications);

        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        sp.registerOnSharedPreferenceChangeListener(this);

        // Keys and label arrays are loaded before the summary setters, which index these arrays
        // with the stored values.
        KEY_PREF_NOTIFICATION_TIME = getString(R.string.pref_notification_time_key);
        mNotificationTimes = getResources().getStringArray(R.array.notification_times);

        KEY_PREF_NOTIFICATION_TOPIC = getString(R.string.pref_notification_topic_key);
        mNotificationTopics = getResources().getStringArray(R.array.notification_topics);

        setNotificationTimesSummary();
        setNotificationTopicsSummary();

    }

    @Override
    public void onDestroy() {
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys are matched against the resource keys, so changes to any other preference are
        // ignored.
        if(key.equals(KEY_PREF_NOTIFICATION_TIME)) {
            setNotificationTimesSummary();
        } else if (key.equals(KEY_PREF_NOTIFICATION_TOPIC)) {
            setNotificationTopicsSummary();
            // The stored value is the chosen topic's index as a string: 0 subscribes to both
            // topics, 1 keeps only the English topic, 2 keeps only the Bangla topic, and any other
            // value changes no subscription.
            int index = Integer.parseInt(sp.getString(KEY_PREF_NOTIFICATION_TOPIC, "0"));
            switch (index) {
                case 0:
                    FirebaseMessaging.getInstance().subscribeToTopic("AllEnglishAndroid");
                    FirebaseMessaging.getInstance().subscribeToTopic("AllBanglaAndroid");
                    break;

                case 1:
                    FirebaseMessaging.getInstance().subscribeToTopic("AllEnglishAndroid");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("AllBanglaAndroid");
                    break;

                case 2:
                    FirebaseMessaging.getInstance().subscribeToTopic("AllBanglaAndroid");
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("AllEnglishAndroid");
                    break;
            }
        }
    }

    private void setNotificationTimesSummary() {
        // The stored string is parsed as an index into the time labels; when unset the default "0"
        // shows the first label, and "2" shows mNotificationTimes[2]. A negative value leaves the
        // summary as it was.
        int index = Integer.parseInt(sp.getString(KEY_PREF_NOTIFICATION_TIME, "0"));
        if(index >= 0) {
            findPreference(KEY_PREF_NOTIFICATION_TIME).setSummary(mNotificationTimes[index]);
        }
    }

    private void setNotificationTopicsSummary() {
        int index = Integer.parseInt(sp.getString(KEY_PREF_NOTIFICATION_TOPIC, "0"));
        if(index >= 0) {
            findPreference(KEY_PREF_NOTIFICATION_TOPIC).setSummary(mNotificationTopics[index]);
        }
    }
}
