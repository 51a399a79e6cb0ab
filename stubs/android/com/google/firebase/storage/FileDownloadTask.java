package com.google.firebase.storage;

/**
 * Stand-in for Firebase Storage's FileDownloadTask.
 */
public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    /**
     * Empty here; Firebase's snapshot reports byte counts.
     */
    public static class TaskSnapshot {
    }

    FileDownloadTask(Exception error) {
        super(new TaskSnapshot(), error);
    }
}
