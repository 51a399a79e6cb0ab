package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the Firebase Realtime Database: one in-memory tree of values for the whole process,
 * shared by every reference. Stored values are maps (children by key), strings, longs, doubles and
 * booleans; each write replaces the maps along its path, so a snapshot never changes afterwards.
 * Listeners get their events on the main thread, after the write that caused them returns.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private Object root = null;
    private final List<Listening> listenings = new ArrayList<>();
    private long lastPushTime = 0;
    private int pushCount = 0;

    /** One listener on one query, until it is removed. */
    private static final class Listening {
        final Query query;
        final Object listener;
        boolean active = true;

        Listening(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(new ArrayList<String>(), path));
    }

    static List<String> split(List<String> start, String path) {
        List<String> result = new ArrayList<>(start);
        for (String part : path.split("/"))
            if (!part.isEmpty()) result.add(part);
        return result;
    }

    /** A key that no other push gave, sorting after every earlier one. */
    synchronized String pushKey() {
        long now = System.currentTimeMillis();
        if (now > lastPushTime) {
            lastPushTime = now;
            pushCount = 0;
        }
        // Keys are a dash, the 13-digit time and a 5-digit counter, unlike Firebase's 20-character
        // push IDs ending in random characters; both sort in push order.
        return String.format("-%013d%05d", lastPushTime, pushCount++);
    }

    static Object valueAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    synchronized void write(List<String> path, Object value) {
        Object before = root;
        root = put(root, path, 0, convert(value, System.currentTimeMillis()));
        // A path the write did not reach keeps the very same value, so notify passes it over at once.
        for (Listening listening : new ArrayList<>(listenings))
            notify(listening, valueAt(before, listening.query.path), valueAt(root, listening.query.path), false);
    }

    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        Map<String, Object> copy = new HashMap<>();
        if (node instanceof Map) copy.putAll((Map<String, Object>) node);
        Object child = put(copy.get(path.get(index)), path, index + 1, value);
        if (child == null) copy.remove(path.get(index));
        else copy.put(path.get(index), child);
        return copy.isEmpty() ? null : copy;
    }

    /** Turns what the app writes into stored values; ServerValue.TIMESTAMP becomes the write's time. */
    private static Object convert(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (ServerValue.TIMESTAMP.equals(value)) return now;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                map.put(String.valueOf(entry.getKey()), convert(entry.getValue(), now));
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) map.put(String.valueOf(i), convert(list.get(i), now));
        } else {
            // a bean, such as Profile: its fields by name
            try {
                // Reads every non-static declared field, private ones included, unlike Firebase,
                // which serialises public fields and getters.
                for (Field field : value.getClass().getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())) continue;
                    field.setAccessible(true);
                    map.put(field.getName(), convert(field.get(value), now));
                }
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        map.values().removeAll(Arrays.asList((Object) null));
        return map.isEmpty() ? null : map;
    }

    synchronized void listen(Query query, Object listener) {
        Listening listening = new Listening(query, listener);
        listenings.add(listening);
        notify(listening, null, valueAt(root, query.path), true);
    }

    synchronized void unlisten(List<String> path, Object listener) {
        for (Listening listening : new ArrayList<>(listenings)) {
            if (listening.listener == listener && listening.query.path.equals(path)) {
                listening.active = false;
                listenings.remove(listening);
            }
        }
    }

    /** Posts the events that take a listener from the value before to the value after. */
    private void notify(final Listening listening, Object before, final Object after, boolean initial) {
        if (!initial && Objects.equals(before, after)) return;
        final DatabaseReference ref = new DatabaseReference(this, listening.query.path);
        if (listening.listener instanceof ValueEventListener) {
            post(listening, new Runnable() {
                public void run() {
                    ((ValueEventListener) listening.listener).onDataChange(new DataSnapshot(ref, after));
                }
            });
            return;
        }
        final ChildEventListener listener = (ChildEventListener) listening.listener;
        List<String> old = listening.query.window(before);
        final List<String> now = listening.query.window(after);
        for (final String key : old) {
            final Object value = valueAt(before, Arrays.asList(key));
            if (!now.contains(key)) post(listening, new Runnable() {
                public void run() {
                    listener.onChildRemoved(new DataSnapshot(ref.child(key), value));
                }
            });
        }
        // Never raises onChildMoved, unlike Firebase, which reports a child whose place in the
        // query's order changes.
        for (int i = 0; i < now.size(); i++) {
            final String key = now.get(i);
            final String previous = i == 0 ? null : now.get(i - 1);
            final Object value = valueAt(after, Arrays.asList(key));
            if (!old.contains(key)) post(listening, new Runnable() {
                public void run() {
                    listener.onChildAdded(new DataSnapshot(ref.child(key), value), previous);
                }
            });
            else if (!Objects.equals(value, valueAt(before, Arrays.asList(key)))) post(listening, new Runnable() {
                public void run() {
                    listener.onChildChanged(new DataSnapshot(ref.child(key), value), previous);
                }
            });
        }
    }

    private static void post(final Listening listening, final Runnable event) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listening.active) event.run();
            }
        });
    }
}
