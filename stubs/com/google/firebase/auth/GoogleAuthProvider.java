package com.google.firebase.auth;

/** Stand-in for Firebase Auth's GoogleAuthProvider (part of the plain sign-in stand-in). */
public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        if (idToken == null) throw new IllegalArgumentException("Must specify an idToken");
        return new AuthCredential(idToken);
    }
}
