package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.Date;
import java.util.Map;

/** Stand-in for Firestore's DocumentSnapshot (part of the in-process Firestore replacement). */
public class DocumentSnapshot {
    final String id;
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() {
        return id;
    }

    /** A fresh copy of the fields, or null when the document does not exist. */
    public Map<String, Object> getData() {
        return data == null ? null : FirebaseFirestore.copyMap(data);
    }

    /**
     * Plain key lookup here; the library resolves dotted nested paths.
     */
    public Object get(String field) {
        return data == null ? null : data.get(field);
    }

    public Date getDate(String field) {
        Object value = get(field);
        if (value == null) return null;
        if (value instanceof Timestamp) return ((Timestamp) value).toDate();
        throw new RuntimeException("Field '" + field + "' is not a java.util.Date");
    }

    /** Writes here are applied at once, so no snapshot has pending writes or comes from a cache. */
    public SnapshotMetadata getMetadata() {
        return new SnapshotMetadata();
    }
}
