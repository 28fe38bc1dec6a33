// Stand-in for Google's app indexing Action (not served here), plain.
package com.google.android.gms.appindexing;

public class Action {

    public static class Builder {

        public Builder(String actionType) {
        }

        public Builder setObject(Thing object) {
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            return this;
        }

        /**
         * Builds an empty Action; every setter's value is dropped.
         */
        public Action build() {
            return new Action();
        }
    }
}
