// Stand-in for Google's app indexing (not served here), plain: it indexes nothing.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;

public class AppIndex {

    public static final Api<Void> API = new Api<>();

    public static final AppIndexApi AppIndexApi = new AppIndexApi();
}
