package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

/** Stand-in for Firestore's DocumentReference (part of the in-process Firestore replacement). */
public class DocumentReference {
    final FirebaseFirestore firestore;
    final String collection;
    final String id;

    DocumentReference(FirebaseFirestore firestore, String collection, String id) {
        this.firestore = firestore;
        this.collection = collection;
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /** Replaces the whole document with the given map. */
    public Task<Void> set(Object data) {
        // Only a Map is accepted, unlike Firestore, whose set() also takes plain Java objects and
        // maps their fields.
        if (!(data instanceof Map)) return Tasks.forException(new IllegalArgumentException("set() takes a Map here"));
        try {
            firestore.write(collection, id, FirebaseFirestore.copyMap((Map<?, ?>) data));
        } catch (IllegalArgumentException e) {
            return Tasks.forException(e);
        }
        return Tasks.forResult(null);
    }

    /** Changes the given fields of an existing document; FieldValue.delete() removes a field. */
    public Task<Void> update(Map<String, Object> data) {
        synchronized (firestore) {
            Map<String, Object> current = firestore.read(collection, id);
            if (current == null)
                return Tasks.forException(new IllegalStateException("NOT_FOUND: No document to update: " + collection + "/" + id));
            for (Map.Entry<String, Object> e : data.entrySet()) {
                // Keys stay top-level field names here, while Firestore's update() reads a dotted
                // key as a path into nested maps.
                if (e.getValue() instanceof FieldValue && !((FieldValue) e.getValue()).serverTimestamp)
                    current.remove(e.getKey());
                else
                    current.put(e.getKey(), FirebaseFirestore.encode(e.getValue()));
            }
            firestore.write(collection, id, current);
        }
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(id, firestore.read(collection, id)));
    }
}
