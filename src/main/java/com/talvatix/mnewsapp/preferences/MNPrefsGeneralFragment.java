/*
 * Shows the general settings from an XML resource and keeps the old-stories preference's summary
 * in step with its stored value. The summary is set once in onCreate, then again each time the
 * shared-preference listener (registered in onCreate, removed in onDestroy) reports a change to
 * that key.
 */
package com.talvatix.mnewsapp.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.talvatix.mnewsapp.R;

public class MNPrefsGeneralFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = MNPrefsGeneralFragment.class.getSimpleName();
    private SharedPreferences sp;
    private String KEY_DELOLD_DAYS = "";
    private String[] mOldDays ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Add preferences as defined in the XML resource
        addPreferencesFromResource(R.xml.prefs_mn_general);

        Context c = getActivity();

        sp = PreferenceManager.getDefaultSharedPreferences(c);
        // Registered here with this fragment as listener until onDestroy, so every change to the
        // default preferences meanwhile reaches onSharedPreferenceChanged.
        sp.registerOnSharedPreferenceChangeListener(this);

        KEY_DELOLD_DAYS = c.getString(R.string.pref_oldstories_key);

        // Entries are picked by using the stored value as an index, so this array's order has to
        // match the values the preference stores.
        mOldDays = c.getResources().getStringArray(R.array.oldstories_days);

        setOldStoriesSummary();
    }

    @Override
    public void onDestroy() {
        sp.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        Log.i(TAG, "Preference has changed for key: " + key);
        if (key.equals(KEY_DELOLD_DAYS)) {
            setOldStoriesSummary();
        }
    }

    private int setOldStoriesSummary() {
        // The value is stored as a string and defaults to "0" when absent, so the first entry is
        // shown; "2" would show mOldDays[2]. A non-numeric value makes parseInt throw.
        int selVal = Integer.parseInt(sp.getString(KEY_DELOLD_DAYS, "0"));
        if (selVal >= 0) {
            Preference p = findPreference(KEY_DELOLD_DAYS);
            p.setSummary(mOldDays[selVal]);
        } else
            selVal = -1;
        return selVal;
    }

}
