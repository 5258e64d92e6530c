package com.google.firebase.firestore;

/** Stand-in for Firestore's SnapshotMetadata (part of the in-process Firestore replacement). */
public class SnapshotMetadata {
    SnapshotMetadata() {
    }

    /**
     * Always false, unlike Firestore, which gives true for local writes not yet sent.
     */
    public boolean hasPendingWrites() {
        return false;
    }
}
