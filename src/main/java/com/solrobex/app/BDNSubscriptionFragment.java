/*
 * Shows the subscription screen and starts a purchase or a status check. onActivityCreated reads
 * the stored subscription and auto-renewal flags from MNSettings, sets the info text, and wires
 * the button. A subscriber's button opens the app's store listing, and anyone else's button starts
 * a purchase through BDNSubscriptionManager. Purchase results come back through onActivityResult,
 * where the manager gets the first chance to handle them. Tamil locales get custom fonts.
 */
package com.solrobex.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.solrobex.app.inapp.BDNSubscriptionManager;
import com.talvatix.mnewsapp.utils.MNSettings;

import java.util.Locale;

public class BDNSubscriptionFragment extends Fragment {

    private static final String TAG = BDNSubscriptionFragment.class.getSimpleName();

    private MNSettings sp;

    private boolean isSubscribed;

    private BDNSubscriptionManager subscriptionManager;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passing false to inflate lets the framework attach the view itself.
        return inflater.inflate(R.layout.fmt_fragment_subscription,
                container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        sp = new MNSettings(getActivity());

        // The manager is created and set up before either click listener can use it.
        subscriptionManager = new BDNSubscriptionManager(getActivity());
        subscriptionManager.setup();

        TextView title = (TextView)getActivity().findViewById(R.id.subs_title);
        TextView subsInfo = (TextView)getActivity().findViewById(R.id.subs_info);
        Button subsButton = (Button)getActivity().findViewById(R.id.subscribe_button);

        if (sp.isSubscribed()) {
            String subStatus = getResources().getString(R.string.subs_has_subscription);
            // The status text always leads, followed by a line that depends on whether the
            // subscription auto-renews.
            if (sp.isAutorenewing()) {
                subsInfo.setText(subStatus + "\n\n" +
                        getResources().getString(R.string.subs_with_autorenewal));
            } else {
                subsInfo.setText(subStatus + "\n\n" +
                        getResources().getString(R.string.subs_no_autorenewal));
            }

            subsButton.setText(getResources().getString(R.string.subs_check_status));
            subsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String appPackageName = getActivity().getPackageName();
                    // Tries the Play Store app's market scheme first, and falls back to the web
                    // listing when no app can handle that scheme.
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://play.google.com/store/apps/details?id="
                                        + appPackageName)));
                    }
                }
            });
        } else {
            subsInfo.setText(getResources().getString(R.string.subs_information));
            subsButton.setText(getResources().getString(R.string.subs_subscribe));

            subsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subscriptionManager.purchaseSubscription();
                }
            });
        }

        // Matches language codes starting with "ta", for Tamil. The title gets the bold face, and
        // the info text and button get the normal one.
        String selLang = Locale.getDefault().getLanguage();
        if (selLang.startsWith("ta")) {
            Typeface mTypefaceNormal = getCustomTypeface();
            title.setTypeface(getCustomBoldTypeface());
            subsInfo.setTypeface(mTypefaceNormal);
            subsButton.setTypeface(mTypefaceNormal);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Guards against a result that arrives before onActivityCreated has created the manager.
        if (subscriptionManager == null) return;

        // Only request codes that the manager does not handle are passed on to the default
        // handling.
        if (!subscriptionManager.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Both font getters read the asset path from string resources and build a new Typeface on each
     * call.
     */
    protected Typeface getCustomTypeface() {
        String path = getResources().getString(R.string.custom_font_path);
        return Typeface.createFromAsset(getActivity().getAssets(), path);
    }

    protected Typeface getCustomBoldTypeface() {
        String path = getResources().getString(R.string.custom_bold_font_path);
        return Typeface.createFromAsset(getActivity().getAssets(), path);
    }
}
