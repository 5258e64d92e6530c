package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for Firestore's Query (part of the in-process Firestore replacement). As in Firestore,
 * results are ordered by the field of an inequality filter, then by document id.
 */
public class Query {
    final FirebaseFirestore firestore;
    final String path;
    private final List<Object[]> filters;
    private final String orderField;
    private final long limit;
    private final DocumentSnapshot startAfter;

    Query(FirebaseFirestore firestore, String path) {
        this(firestore, path, new ArrayList<Object[]>(), null, -1, null);
    }

    private Query(FirebaseFirestore firestore, String path, List<Object[]> filters, String orderField, long limit, DocumentSnapshot startAfter) {
        this.firestore = firestore;
        this.path = path;
        this.filters = filters;
        this.orderField = orderField;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    private Query withFilter(String field, boolean greater, Object value) {
        List<Object[]> list = new ArrayList<>(filters);
        list.add(new Object[]{field, greater, FirebaseFirestore.encode(value)});
        return new Query(firestore, path, list, greater && orderField == null ? field : orderField, limit, startAfter);
    }

    public Query whereEqualTo(String field, Object value) {
        return withFilter(field, false, value);
    }

    public Query whereGreaterThan(String field, Object value) {
        return withFilter(field, true, value);
    }

    /**
     * Any value is kept here, with a negative one meaning no limit and zero giving no documents;
     * Firestore throws IllegalArgumentException unless the limit is positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, path, filters, orderField, limit, startAfter);
    }

    public Query startAfter(DocumentSnapshot snapshot) {
        return new Query(firestore, path, filters, orderField, limit, snapshot);
    }

    /**
     * The returned task is already complete when get() returns, unlike Firestore, which finishes
     * it after reading from the server or cache.
     */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : firestore.readAll(path).entrySet()) {
            if (matches(doc.getValue())) found.add(new QueryDocumentSnapshot(doc.getKey(), doc.getValue()));
        }
        Comparator<DocumentSnapshot> order = new Comparator<DocumentSnapshot>() {
            @Override
            public int compare(DocumentSnapshot a, DocumentSnapshot b) {
                if (orderField != null) {
                    Integer c = compareValues(a.get(orderField), b.get(orderField));
                    if (c != null && c != 0) return c;
                }
                return a.getId().compareTo(b.getId());
            }
        };
        Collections.sort(found, order);
        List<QueryDocumentSnapshot> page = new ArrayList<>();
        for (QueryDocumentSnapshot doc : found) {
            if (startAfter != null && order.compare(doc, startAfter) <= 0) continue;
            if (limit >= 0 && page.size() >= limit) break;
            page.add(doc);
        }
        return Tasks.forResult(new QuerySnapshot(page));
    }

    private boolean matches(Map<String, Object> data) {
        for (Object[] filter : filters) {
            if (!data.containsKey((String) filter[0])) return false;
            Object value = data.get((String) filter[0]);
            if ((Boolean) filter[1]) {
                Integer c = compareValues(value, filter[2]);
                if (c == null || c <= 0) return false;
            } else if (!(value instanceof Number && filter[2] instanceof Number
                    ? compareValues(value, filter[2]) == 0 : Objects.equals(value, filter[2]))) {
                return false;
            }
        }
        return true;
    }

    /** Compares two values of the same kind; null when Firestore would not order them together. */
    static Integer compareValues(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String && b instanceof String) return ((String) a).compareTo((String) b);
        if (a instanceof Timestamp && b instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof Boolean && b instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        return null;
    }
}
