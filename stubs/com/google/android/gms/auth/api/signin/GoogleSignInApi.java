// Stand-in for Google sign-in's GoogleSignInApi (a sign-in service: plain stand-in). The sign-in
// intent is answered by an account picker: RESULT_OK with the account's e-mail in extra "email".
package com.google.android.gms.auth.api.signin;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.OptionalPendingResult;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public class GoogleSignInApi {

    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    public static final String EXTRA_EMAIL = "email";

    private GoogleSignInOptions requestedOptions;
    private GoogleSignInAccount lastAccount;

    public Intent getSignInIntent(GoogleApiClient client) {
        requestedOptions = client.getOptions(Auth.GOOGLE_SIGN_IN_API);
        return new Intent(ACTION_SIGN_IN);
    }

    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null || email.isEmpty()) {
            return new GoogleSignInResult(null, Status.RESULT_CANCELED);
        }
        String clientId = requestedOptions == null ? null : requestedOptions.serverClientId;
        // The ID token here is the client id and the e-mail joined by '|', which FirebaseAuth
        // splits again; Google issues a signed JWT instead.
        lastAccount = new GoogleSignInAccount(email, clientId == null ? null : clientId + "|" + email);
        return new GoogleSignInResult(lastAccount, Status.RESULT_SUCCESS);
    }

    /** Done at once with the last signed-in account; with none, it answers later with a failure. */
    public OptionalPendingResult<GoogleSignInResult> silentSignIn(GoogleApiClient client) {
        final OptionalPendingResult<GoogleSignInResult> pending = new OptionalPendingResult<>();
        if (lastAccount != null) {
            pending.setResult(new GoogleSignInResult(lastAccount, Status.RESULT_SUCCESS));
        } else {
            new Handler(Looper.getMainLooper()).post(() -> pending.setResult(
                    new GoogleSignInResult(null, new Status(CommonStatusCodes.SIGN_IN_REQUIRED))));
        }
        return pending;
    }

    /**
     * Forgets the account at once and contacts nothing.
     */
    public PendingResult<Status> revokeAccess(GoogleApiClient client) {
        lastAccount = null;
        PendingResult<Status> pending = new PendingResult<>();
        pending.setResult(Status.RESULT_SUCCESS);
        return pending;
    }
}
