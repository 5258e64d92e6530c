package com.google.firebase.firestore;

import java.util.Iterator;
import java.util.List;

/** Stand-in for Firestore's QuerySnapshot (part of the in-process Firestore replacement). */
public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    private final List<QueryDocumentSnapshot> documents;

    QuerySnapshot(List<QueryDocumentSnapshot> documents) {
        this.documents = documents;
    }

    /**
     * Offers only size and iteration; Firestore adds getDocuments, isEmpty.
     */
    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }
}
