package com.google.firebase.storage;

import java.io.File;

/**
 * Stand-in for Firebase Storage (firebase-storage is not served): a small working replacement that
 * keeps the bucket's files under a local folder, "firebase-storage" in the temporary directory.
 */
public class FirebaseStorage {
    private static FirebaseStorage instance;
    final File root = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }
}
