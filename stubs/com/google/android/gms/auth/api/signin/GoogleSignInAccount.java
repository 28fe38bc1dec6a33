// Stand-in for Google sign-in's GoogleSignInAccount (a sign-in service: plain stand-in).
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String email;
    private final String idToken;

    GoogleSignInAccount(String email, String idToken) {
        this.email = email;
        this.idToken = idToken;
    }

    public String getEmail() {
        return email;
    }

    /** Null unless the options asked for an ID token. */
    public String getIdToken() {
        return idToken;
    }
}
