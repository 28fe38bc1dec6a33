// Stand-in for AdMob's AdRequest (ads are not served here), plain: it keeps its keywords.
package com.google.android.gms.ads;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    private final Set<String> keywords;

    private AdRequest(Set<String> keywords) {
        this.keywords = keywords;
    }

    public Set<String> getKeywords() {
        return Collections.unmodifiableSet(keywords);
    }

    public static class Builder {

        private final Set<String> keywords = new LinkedHashSet<>();

        /**
         * The device id is dropped in this stub, unlike AdMob, which keeps it to mark the request
         * as a test.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(new LinkedHashSet<>(keywords));
        }
    }
}
