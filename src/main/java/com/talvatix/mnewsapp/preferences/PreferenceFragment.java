package com.talvatix.mnewsapp.preferences;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Shows android.preference screens in a support-library Fragment, so they can sit in a
 * FragmentPagerAdapter. The framework's PreferenceFragment is an android.app.Fragment, and the
 * PreferenceManager members it uses (its constructor, inflateFromResource, setPreferences,
 * getPreferenceScreen) are hidden, so they are reached by reflection here. The manager writes to
 * the default SharedPreferences, the ones MNSettings reads.
 */
public class PreferenceFragment extends Fragment {

    private static final String TAG = PreferenceFragment.class.getSimpleName();
    private static final int FIRST_REQUEST_CODE = 100;

    private PreferenceManager mPreferenceManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Any reflection failure becomes an IllegalStateException, so a platform without this
            // constructor fails in onCreate rather than later.
            Constructor<PreferenceManager> constructor =
                    PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            mPreferenceManager = constructor.newInstance(getActivity(), FIRST_REQUEST_CODE);
        } catch (Exception e) {
            throw new IllegalStateException(TAG + ": cannot create the PreferenceManager", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        // The id must be android.R.id.list, because onActivityCreated finds the list by it.
        list.setId(android.R.id.list);
        return list;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs again each time the pager recreates the view, so the new list is bound.
        PreferenceScreen screen = getPreferenceScreen();
        // The screen is null until addPreferencesFromResource has run, and nothing is bound then.
        if (screen != null) {
            screen.bind((ListView) getView().findViewById(android.R.id.list));
        }
    }

    /**
     * Inflates the XML preferences into the current screen (a new one the first time).
     */
    public void addPreferencesFromResource(int preferencesResId) {
        // Needs mPreferenceManager, so this must be called no earlier than onCreate.
        PreferenceScreen screen = (PreferenceScreen) callManager("inflateFromResource",
                new Class<?>[]{Context.class, int.class, PreferenceScreen.class},
                getActivity(), preferencesResId, getPreferenceScreen());
        // The manager must hold the screen, or getPreferenceScreen and findPreference would not
        // see it.
        callManager("setPreferences", new Class<?>[]{PreferenceScreen.class}, screen);
    }

    public Preference findPreference(CharSequence key) {
        return mPreferenceManager.findPreference(key);
    }

    private PreferenceScreen getPreferenceScreen() {
        return (PreferenceScreen) callManager("getPreferenceScreen", new Class<?>[0]);
    }

    private Object callManager(String name, Class<?>[] types, Object... args) {
        try {
            // getDeclaredMethod needs the exact parameter types, so types must match args in
            // number and order.
            Method method = PreferenceManager.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            // Exceptions thrown by the hidden method itself are also caught and rethrown as
            // IllegalStateException.
            return method.invoke(mPreferenceManager, args);
        } catch (Exception e) {
            throw new IllegalStateException(TAG + ": cannot call PreferenceManager." + name, e);
        }
    }
}
