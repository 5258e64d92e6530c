package com.google.firebase.firestore;

import java.util.Map;

/** Stand-in for Firestore's QueryDocumentSnapshot (part of the in-process Firestore replacement). */
public class QueryDocumentSnapshot extends DocumentSnapshot {
    QueryDocumentSnapshot(String id, Map<String, Object> data) {
        super(id, data);
    }
}
