package com.google.firebase.database;

/**
 * Stand-in for Firebase's ValueEventListener: the value of a path, at once and after each change.
 */
public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
