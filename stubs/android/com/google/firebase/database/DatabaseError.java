package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseError, handed to onCancelled (the in-memory database never
 * cancels a listener).
 */
public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public RuntimeException toException() {
        return new RuntimeException(message);
    }
}
