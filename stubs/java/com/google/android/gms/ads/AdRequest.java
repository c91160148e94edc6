// Stand-in for Google Play services' com.google.android.gms.ads.AdRequest (not on Maven Central).
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /**
     * This builder has no options, unlike the Google Mobile Ads builder.
     */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
