package com.google.firebase.auth;

import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

/**
 * Stand-in for Firebase Auth (firebase-auth is not served): a plain sign-in service. Signing in
 * with a Google credential makes the account named in its ID token (claims sub, email, name)
 * the current user; nothing is checked with a server.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    /**
     * Kept in memory only; the real service restores the signed-in user after a restart.
     */
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        try {
            String[] parts = credential.idToken.split("\\.");
            JSONObject claims = new JSONObject(new String(Base64.decode(parts[1], Base64.URL_SAFE), "UTF-8"));
            final FirebaseUser user = new FirebaseUser(claims.getString("sub"), claims.optString("email", null), claims.optString("name", null));
            currentUser = user;
            return Tasks.<AuthResult>forResult(new AuthResult() {
                @Override
                public FirebaseUser getUser() {
                    return user;
                }
            });
        } catch (Exception e) {
            return Tasks.forException(new IllegalArgumentException("The supplied auth credential is malformed", e));
        }
    }

    public void signOut() {
        currentUser = null;
    }
}
