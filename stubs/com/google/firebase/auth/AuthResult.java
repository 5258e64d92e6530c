package com.google.firebase.auth;

/** Stand-in for Firebase Auth's AuthResult (part of the plain sign-in stand-in). */
public interface AuthResult {
    FirebaseUser getUser();
}
