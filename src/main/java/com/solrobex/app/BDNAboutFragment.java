/*
 * Builds the About screen: it inflates its own layout, and once the hosting activity exists it
 * sets up settings, sets the activity title, shows the version and wires three tap handlers. Taps
 * on the title and on the version text each add one to an inherited counter and then call the
 * inherited checkAdmin with the version view, so whatever these taps unlock is decided in the
 * parent class.
 */
package com.solrobex.app;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.talvatix.mnewsapp.MNAboutFragment;
import com.talvatix.mnewsapp.utils.MNSettings;

public class BDNAboutFragment extends MNAboutFragment {

    private static final String TAG = "BDNAboutFragment";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fmt_fragment_about, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // MNSettings should be created here ...
        mSettings = new MNSettings(getActivity());

        getActivity().setTitle(getString(R.string.ui_screen_about_title));

        // Views are found through the activity rather than this fragment's own view, which works
        // only once the activity's layout holding this fragment exists; that is why this setup
        // runs in onActivityCreated and not in onCreateView.
        final TextView title = (TextView) getActivity().findViewById(R.id.about_title);
        final TextView version = (TextView) getActivity().findViewById(R.id.about_version);
        setVersion(version);

        Button tellFriends = (Button) getActivity().findViewById(R.id.about_button_tell_friends);
        tellFriends.setEnabled(true);
        tellFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tellFriends();
            }
        });

        title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTitleTaps += 1;
                // Both handlers pass the version view, not the title, to checkAdmin.
                checkAdmin(version);
            }
        });

        version.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVersionTaps += 1;
                checkAdmin(version);
            }
        });
    }
}
