package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage's UploadTask.
 */
public class UploadTask extends StorageTask<UploadTask.TaskSnapshot> {

    /**
     * Empty here; Firebase's snapshot carries metadata and byte counts.
     */
    public static class TaskSnapshot {
    }

    UploadTask(Exception error) {
        super(new TaskSnapshot(), error);
    }
}
