package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Stand-in for Firebase Storage's StorageTask: the outcome of a storage operation, handed to its
 * listeners on the main thread a moment later, as after a transfer over the network.
 */
public class StorageTask<T> {

    private static final long TRANSFER_MILLIS = 100;

    private final T snapshot;
    private final Exception error;

    StorageTask(T snapshot, Exception error) {
        this.snapshot = snapshot;
        this.error = error;
    }

    public StorageTask<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        if (error == null) new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                listener.onSuccess(snapshot);
            }
        }, TRANSFER_MILLIS);
        return this;
    }

    public StorageTask<T> addOnFailureListener(final OnFailureListener listener) {
        if (error != null) new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                listener.onFailure(error);
            }
        }, TRANSFER_MILLIS);
        return this;
    }
}
