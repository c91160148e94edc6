// Stand-in for Google Play services' com.google.android.gms.ads.NativeExpressAdView (not on Maven
// Central): a view that shows a visible "Ad" placeholder; loading an ad is only logged.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class NativeExpressAdView extends TextView {
    private static final String TAG = "NativeExpressAdView";

    private AdRequest mAdRequest;

    public NativeExpressAdView(Context context) {
        this(context, null);
    }

    public NativeExpressAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
        setTextColor(Color.rgb(0x21, 0x21, 0x21));
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        setText("Ad");
    }

    /**
     * Only logs; the library's view requests and shows an ad.
     */
    public void loadAd(AdRequest request) {
        mAdRequest = request;
        Log.d(TAG, "loadAd " + mAdRequest);
    }
}
