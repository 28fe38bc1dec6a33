// Stand-in for AdMob's MobileAds (ads are not served here), plain.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, String applicationCode) {
    }
}
