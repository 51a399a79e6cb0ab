package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase's DataSnapshot: the value that a path of the in-memory database held when
 * the event was made.
 */
public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path), FirebaseDatabase.valueAt(value, FirebaseDatabase.split(new ArrayList<String>(), path)));
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean exists() {
        return value != null;
    }

    /** String, Long, Double, Boolean, or a bean filled field by field from the children. */
    public <T> T getValue(Class<T> type) {
        if (value == null) return null;
        if (type == Long.class) return type.cast(((Number) value).longValue());
        if (type == Double.class) return type.cast(((Number) value).doubleValue());
        if (type == String.class || type == Boolean.class) return type.cast(value);
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            // Fills every non-static declared field, private ones too, unlike Firebase, which uses
            // public fields and setters.
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !hasChild(field.getName())) continue;
                field.setAccessible(true);
                field.set(bean, child(field.getName()).getValue(field.getType()));
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Can't convert " + value + " to " + type, e);
        }
    }

    /** A list stored as children "0", "1", ... */
    public <T> T getValue(GenericTypeIndicator<T> type) {
        // Always gives a List whatever the indicator's type, unlike Firebase, which converts to
        // that type.
        if (!(value instanceof Map)) return null;
        List<Object> list = new ArrayList<>();
        for (int i = 0; ((Map<?, ?>) value).containsKey(String.valueOf(i)); i++)
            list.add(((Map<?, ?>) value).get(String.valueOf(i)));
        return (T) list;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
