// Stand-in for the Google Mobile Ads SDK, which this machine cannot reach: an ad request with
// nothing in it.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {}

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
