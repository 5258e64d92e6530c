package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Cloud Firestore (firebase-firestore is not served): a small working replacement
 * that keeps the documents in this process, collection by collection, with the calls the app makes.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    private static Timestamp lastServerTime = new Timestamp(0, 0);
    /**
     * Held in memory only. Unlike Firestore, nothing survives a restart or reaches other devices.
     */
    private final Map<String, Map<String, Map<String, Object>>> collections = new LinkedHashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    synchronized Map<String, Object> read(String collection, String id) {
        Map<String, Map<String, Object>> docs = collections.get(collection);
        Map<String, Object> data = docs == null ? null : docs.get(id);
        return data == null ? null : copyMap(data);
    }

    synchronized void write(String collection, String id, Map<String, Object> data) {
        Map<String, Map<String, Object>> docs = collections.get(collection);
        if (docs == null) {
            docs = new LinkedHashMap<>();
            collections.put(collection, docs);
        }
        docs.put(id, copyMap(data));
    }

    /** Snapshot of a collection: document id -> data copy. */
    synchronized Map<String, Map<String, Object>> readAll(String collection) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        Map<String, Map<String, Object>> docs = collections.get(collection);
        if (docs != null)
            for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) out.put(e.getKey(), copyMap(e.getValue()));
        return out;
    }

    /** The time of a write as the server gives it: microseconds, never the same twice. */
    private static synchronized Timestamp serverTime() {
        // Uses the device clock, not a server's, so a wrong clock gives wrong times.
        Timestamp now = Timestamp.now();
        if (now.compareTo(lastServerTime) <= 0) {
            long nanos = lastServerTime.getNanoseconds() + 1000;
            now = new Timestamp(lastServerTime.getSeconds() + nanos / 1000000000, (int) (nanos % 1000000000));
        }
        return lastServerTime = now;
    }

    /** Stores values the way Firestore does: server timestamps resolved, whole numbers as Long, dates as Timestamp. */
    static Object encode(Object value) {
        if (value instanceof FieldValue) {
            if (((FieldValue) value).serverTimestamp) return serverTime();
            throw new IllegalArgumentException("FieldValue.delete() can only be used with update()");
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof Map) return copyMap((Map<?, ?>) value);
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object o : (List<?>) value) list.add(encode(o));
            return list;
        }
        return value;
    }

    static Map<String, Object> copyMap(Map<?, ?> map) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) out.put(String.valueOf(e.getKey()), encode(e.getValue()));
        return out;
    }
}
