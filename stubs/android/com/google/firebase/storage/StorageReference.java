package com.google.firebase.storage;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for Firebase Storage's StorageReference: one path of the in-memory storage.
 */
public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String child) {
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    public UploadTask putBytes(byte[] bytes) {
        synchronized (storage) {
            storage.files.put(path, bytes.clone());
        }
        return new UploadTask(null);
    }

    /** Uploads a local file (a file: Uri). */
    public UploadTask putFile(Uri uri) {
        try {
            return putBytes(Files.readAllBytes(new File(uri.getPath()).toPath()));
        } catch (IOException e) {
            return new UploadTask(e);
        }
    }

    /** Writes the stored bytes to the file; fails when nothing is stored at this path. */
    public FileDownloadTask getFile(File destination) {
        byte[] bytes;
        synchronized (storage) {
            bytes = storage.files.get(path);
        }
        try {
            if (bytes == null) throw new FileNotFoundException("Object does not exist at location: " + path);
            Files.write(destination.toPath(), bytes);
            return new FileDownloadTask(null);
        } catch (IOException e) {
            return new FileDownloadTask(e);
        }
    }

    public void delete() {
        synchronized (storage) {
            storage.files.remove(path);
        }
    }
}
