// Stand-in for the Google Mobile Ads SDK, which this machine cannot reach: the listener of an
// ad's events, doing nothing unless overridden.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {}

    public void onAdClosed() {}

    public void onAdClicked() {}

    public void onAdLeftApplication() {}

    public void onAdLoaded() {}

    public void onAdOpened() {}
}
