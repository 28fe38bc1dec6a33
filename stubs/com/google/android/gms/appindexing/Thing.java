// Stand-in for Google's app indexing Thing (not served here), plain.
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {

    public static class Builder {

        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        /**
         * Builds an empty Thing; name and URL are dropped.
         */
        public Thing build() {
            return new Thing();
        }
    }
}
