// Stand-in for Firebase Auth (not served here), plain: a Google credential whose token names an
// e-mail signs that account in; the user stays in memory for the life of the process.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth firebaseAuth);
    }

    private static FirebaseAuth instance;

    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** The Google ID token ends with the account's e-mail after a '|'; the uid is derived from it. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        String token = credential.idToken;
        if (token == null || token.indexOf('|') < 0) {
            return Tasks.forException(new IllegalArgumentException("The credential holds no ID token"));
        }
        String email = token.substring(token.lastIndexOf('|') + 1);
        // The uid here is the e-mail's MD5-based name UUID without dashes, so it is 32 hex digits
        // and the same e-mail always gets the same uid; Firebase assigns uids on its servers.
        final FirebaseUser user = new FirebaseUser(
                UUID.nameUUIDFromBytes(email.getBytes()).toString().replace("-", ""), email);
        setCurrentUser(user);
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    public void signOut() {
        setCurrentUser(null);
    }

    private void setCurrentUser(FirebaseUser user) {
        currentUser = user;
        for (AuthStateListener listener : new ArrayList<>(listeners)) {
            notifyLater(listener);
        }
    }

    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        notifyLater(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    private void notifyLater(final AuthStateListener listener) {
        mainHandler.post(() -> listener.onAuthStateChanged(this));
    }
}
