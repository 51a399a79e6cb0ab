package com.google.firebase.database;

/**
 * Stand-in for Firebase's GenericTypeIndicator: names a generic type, such as a list of strings,
 * for DataSnapshot.getValue.
 */
public abstract class GenericTypeIndicator<T> {
}
