/*
 * A repeated orderByChild or limitToLast replaces the earlier setting here; Firebase throws
 * instead.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's Query: a path of the in-memory database, its children ordered by one of
 * their child values (then by key) and limited to the last n.
 */
public class Query {

    final FirebaseDatabase database;
    final List<String> path;
    private final String orderBy;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, String orderBy, int limit) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    public Query orderByChild(String key) {
        return new Query(database, path, key, limit);
    }

    public Query limitToLast(int limit) {
        // A limit of zero or less keeps all children here, where Firebase throws.
        return new Query(database, path, orderBy, limit);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.listen(this, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unlisten(path, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unlisten(path, listener);
    }

    /** The keys of the children this query holds when its path has this value, in order. */
    List<String> window(final Object value) {
        if (!(value instanceof Map)) return Collections.emptyList();
        List<String> keys = new ArrayList<>(((Map<String, ?>) value).keySet());
        Collections.sort(keys, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                int order = compareValues(orderValue(value, a), orderValue(value, b));
                // Keys tie-break as plain strings, so "10" precedes "9"; Firebase puts keys that
                // parse as 32-bit integers first, in numeric order.
                return order != 0 ? order : a.compareTo(b);
            }
        });
        return limit > 0 && keys.size() > limit ? keys.subList(keys.size() - limit, keys.size()) : keys;
    }

    private Object orderValue(Object value, String key) {
        Object child = ((Map<?, ?>) value).get(key);
        return orderBy == null || !(child instanceof Map) ? null : ((Map<?, ?>) child).get(orderBy);
    }

    /** Firebase's order: nothing first, then booleans, numbers, strings, and objects last. */
    private static int compareValues(Object a, Object b) {
        int rank = rank(a) - rank(b);
        if (rank != 0 || a == null || a instanceof Map) return rank;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return ((Comparable<Object>) a).compareTo(b);
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }
}
