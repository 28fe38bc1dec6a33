// Stand-in for Google Play services' GoogleApiClient (Google sign-in is a sign-in service: plain
// stand-in): it keeps the options it was built with and connects to nothing.
package com.google.android.gms.common.api;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public class GoogleApiClient {

    public interface OnConnectionFailedListener {
        void onConnectionFailed(@NonNull ConnectionResult connectionResult);
    }

    private final Map<Api<?>, Object> options;

    private GoogleApiClient(Map<Api<?>, Object> options) {
        this.options = options;
    }

    /** The options that the client was given for this API, or null. */
    @SuppressWarnings("unchecked")
    public <O> O getOptions(Api<O> api) {
        return (O) options.get(api);
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public static class Builder {

        private final Map<Api<?>, Object> options = new HashMap<>();

        public Builder(Context context) {
        }

        /**
         * Both arguments are ignored in this stub. Google's client connects and disconnects with
         * the activity's lifecycle and reports failures to the listener.
         */
        public Builder enableAutoManage(FragmentActivity activity, OnConnectionFailedListener listener) {
            return this;
        }

        public Builder addApi(Api<?> api) {
            options.put(api, null);
            return this;
        }

        public <O> Builder addApi(Api<O> api, O apiOptions) {
            options.put(api, apiOptions);
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(options);
        }
    }
}
