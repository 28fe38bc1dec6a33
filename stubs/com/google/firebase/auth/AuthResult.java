// Stand-in for Firebase Auth's AuthResult (not served here), plain.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
