// Stand-in for Google Play services' OptionalPendingResult (Google sign-in is a sign-in service:
// plain stand-in): a PendingResult that may be done at once.
package com.google.android.gms.common.api;

public class OptionalPendingResult<R extends Result> extends PendingResult<R> {

    public boolean isDone() {
        return hasResult();
    }

    /**
     * Gives null when the result is not done in this stub, where Google's throws.
     */
    public R get() {
        return getResult();
    }
}
