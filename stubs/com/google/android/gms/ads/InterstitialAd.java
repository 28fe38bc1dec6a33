// Stand-in for AdMob's InterstitialAd (ads are not served here), plain: loading always succeeds
// and showing closes at once; both answer on the main thread, never inside the call.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            loaded = true;
            listener.onAdLoaded();
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Nothing is displayed in this stub, unlike AdMob, which opens a full-screen ad and calls
     * onAdClosed only when the user closes it.
     */
    public void show() {
        if (loaded) {
            loaded = false;
            mainHandler.post(() -> listener.onAdClosed());
        }
    }
}
