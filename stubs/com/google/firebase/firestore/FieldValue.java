package com.google.firebase.firestore;

/** Stand-in for Firestore's FieldValue (part of the in-process Firestore replacement). */
public class FieldValue {
    final boolean serverTimestamp;

    private FieldValue(boolean serverTimestamp) {
        this.serverTimestamp = serverTimestamp;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(true);
    }

    public static FieldValue delete() {
        return new FieldValue(false);
    }
}
