package com.talvatix.mnewsapp;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.talvatix.mnewsapp.utils.MNSettings;

/**
 * Base of the About screen: the version line, sharing the app's store link, and the hidden
 * switch for admin mode (a few taps on both the title and the version).
 */
public class MNAboutFragment extends Fragment {

    private static final String TAG = MNAboutFragment.class.getSimpleName();
    private static final int ADMIN_TAPS = 3;

    protected MNSettings mSettings;
    protected int mTitleTaps;
    protected int mVersionTaps;

    protected void setVersion(TextView version) {
        // The text stays empty if the package info cannot be read, so an admin user then sees only
        // " - Admin".
        String text = "";
        try {
            PackageInfo pInfo = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            text = "Version " + pInfo.versionName + " (" + pInfo.versionCode + ")";
        } catch (Exception e) {
            Log.e(TAG, "Cannot read the package version", e);
        }
        // This class never sets mSettings, so a subclass must assign it before calling here.
        if (mSettings.isAdminUser()) {
            text += " - Admin";
        }
        version.setText(text);
    }

    protected void tellFriends() {
        String storeLink = "https://play.google.com/store/apps/details?id=" + getActivity().getPackageName();
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        share.putExtra(Intent.EXTRA_TEXT, getString(R.string.tell_friends_text, storeLink));
        startActivity(Intent.createChooser(share, "Tell friends via"));
    }

    /**
     * Once both tap counts reach ADMIN_TAPS, admin mode flips and the counts start again.
     */
    protected void checkAdmin(TextView version) {
        // Taps on the two views may come in any order. Extra taps beyond three count the same as
        // three.
        if (mTitleTaps >= ADMIN_TAPS && mVersionTaps >= ADMIN_TAPS) {
            boolean admin = !mSettings.isAdminUser();
            mSettings.setAdminUser(admin);
            // The counts are reset so that the next flip again needs three taps on each view.
            mTitleTaps = 0;
            mVersionTaps = 0;
            Toast.makeText(getActivity(), admin ? "Admin mode on" : "Admin mode off",
                    Toast.LENGTH_SHORT).show();
            // The version line is redrawn so that the " - Admin" suffix follows the new mode.
            setVersion(version);
        }
    }
}
