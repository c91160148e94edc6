// Stand-in for Google Play services' com.google.android.gms.ads.InterstitialAd (not on Maven
// Central); the app only declares a field of this type.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    /**
     * The context is ignored; the library's class also loads and shows ads.
     */
    public InterstitialAd(Context context) {
    }
}
