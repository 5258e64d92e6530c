package com.google.firebase.auth;

/** Stand-in for Firebase Auth's AuthCredential (part of the plain sign-in stand-in). */
public class AuthCredential {
    final String idToken;

    AuthCredential(String idToken) {
        this.idToken = idToken;
    }
}
