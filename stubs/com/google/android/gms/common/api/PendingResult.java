// Stand-in for Google Play services' PendingResult (Google sign-in is a sign-in service: plain
// stand-in): a result that is handed to its callback on the main thread once it is there.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

public class PendingResult<R extends Result> {

    private R result;
    private ResultCallback<? super R> callback;

    /** Completes the result; its callback, if any, is posted to the main thread. */
    public void setResult(R result) {
        this.result = result;
        post();
    }

    boolean hasResult() {
        return result != null;
    }

    R getResult() {
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        this.callback = callback;
        post();
    }

    private void post() {
        final R ready = result;
        final ResultCallback<? super R> waiting = callback;
        if (ready != null && waiting != null) {
            callback = null;
            new Handler(Looper.getMainLooper()).post(() -> waiting.onResult(ready));
        }
    }
}
