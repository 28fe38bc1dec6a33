// Stand-in for AdMob's AdListener (ads are not served here), plain.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
