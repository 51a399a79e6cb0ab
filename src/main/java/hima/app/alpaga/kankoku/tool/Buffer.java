/*
 * Caches images and sound files downloaded from Firebase Storage, keyed by storage path, in static
 * maps shared by every caller in the process. A request for a cached path is answered at once
 * through the "Now" callback. A request for a path that is already downloading joins that path's
 * waiting list. Otherwise the caller's listener starts a new list and a download begins. On
 * success the result is cached, each queued listener gets the "Wait" callback, and the waiting
 * entry is removed. On failure the entry is removed with no callback. Before a new download
 * starts, both caches are emptied if free heap is under 15 MB.
 */
package hima.app.alpaga.kankoku.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Buffer {

    /**
     * Threshold in megabytes, compared with checkMemory(). For example, 12 MB available is below
     * 15, so both caches are cleared before the next download starts.
     */
    private static final int MINAMALMEMORY=15;
    private static Map<String,Drawable> drawableMap=new HashMap<>();
    /**
     * A key present here means a download for that path is in flight; its list holds every
     * listener due a getDrawableWait call, including the caller that started the download.
     */
    private static Map<String,List<GetDrawable>> waitingDrawableMap=new HashMap<>();
    /**
     * Holds the downloaded local files themselves, not decoded audio.
     */
    private static Map<String,File> soundMap=new HashMap<>();
    private static Map<String,List<GetSound>> waitingSoundMap=new HashMap<>();

    /**
     * getDrawableNow runs synchronously inside getDrawable on a cache hit; getDrawableWait runs
     * later from the download listener. If the download fails, neither is called.
     */
    public interface GetDrawable{
        public void getDrawableNow(Drawable drawable);
        public void getDrawableWait(Drawable drawable);
    }

    public interface GetSound{
        public void getSoundNow(File file);
        public void getSoundWait(File file);
    }

    /**
     * The cached drawable is dropped before remote deletion is requested; the delete task gets no
     * listeners, so the local entry is gone whatever the remote outcome.
     */
    public static void deleteImage(String imageReference) {
        drawableMap.remove(imageReference);
        FirebaseStorage storage =FirebaseStorage.getInstance();
        StorageReference storageRef = storage.getReference();
        StorageReference remoteFile = storageRef.child(imageReference);
        remoteFile.delete();
    }

    public static void getDrawable(final Context context, final String url, GetDrawable getDrawable) {
        if(drawableMap.containsKey(url)){
            getDrawable.getDrawableNow(drawableMap.get(url));
        }else{
            if(waitingDrawableMap.containsKey(url)) {
                waitingDrawableMap.get(url).add(getDrawable);
            }else {

                // Memory is checked only when a new download is about to start; clearBuffer also
                // empties the sound cache.
                if (checkMemory() < MINAMALMEMORY)
                    clearBuffer();
                List<GetDrawable> getDrawableList = new ArrayList<>();
                getDrawableList.add(getDrawable);
                // Registered before the download starts, so requests arriving before it completes
                // join this list instead of starting a second download.
                waitingDrawableMap.put(url, getDrawableList);

                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef = storage.getReference();
                StorageReference remoteFile = storageRef.child(url);

                try {
                    final File localFile = File.createTempFile(new Date().toString(), "jpg");

                    remoteFile.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                try {
                                    BitmapFactory.Options options = new BitmapFactory.Options();
                                    Bitmap bitmap = BitmapFactory.decodeFile(localFile.getAbsolutePath(),options);
                                    // The decoded bitmap already holds the pixels, so the temp
                                    // file is removed and only the drawable is cached.
                                    localFile.delete();
                                    // A file that isn't an image ends like a failed download.
                                    if (bitmap == null) {
                                        waitingDrawableMap.remove(url);
                                        return;
                                    }
                                    Drawable drawable = new BitmapDrawable(bitmap);
                                    drawableMap.put(url,drawable);
                                    for (GetDrawable wait:waitingDrawableMap.get(url)){
                                        wait.getDrawableWait(drawable);
                                    }
                                    // Once removed, later requests for this path take the
                                    // cache-hit branch.
                                    waitingDrawableMap.remove(url);
                                } catch (Exception | Error e){
                                    FirebaseCrash.report(new Exception("Image buffer is full"));
                                    waitingDrawableMap.remove(url);
                                    clearBuffer();
                                }

                            }
                        }).addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                Log.w(getClass().getCanonicalName(), "loadImage:failure: " + url);
                                waitingDrawableMap.remove(url);

                            }
                        });
                } catch (Exception | Error exception) {
                    exception.printStackTrace();
                    waitingDrawableMap.remove(url);
                }
            }
        }

    }

    /**
     * Follows the same cache, wait-list and download steps as getDrawable, but nothing is decoded
     * and the downloaded file is cached and handed to listeners as is.
     */
    public static void getSound(final Context context, final String url, GetSound getSound) {
        if(soundMap.containsKey(url)){
            getSound.getSoundNow(soundMap.get(url));
        }else{
            if(waitingSoundMap.containsKey(url)) {
                waitingSoundMap.get(url).add(getSound);
            }else {

                if (checkMemory() < MINAMALMEMORY)
                    clearBuffer();
                List<GetSound> getSoundList = new ArrayList<>();
                getSoundList.add(getSound);
                waitingSoundMap.put(url, getSoundList);

                FirebaseStorage storage = FirebaseStorage.getInstance();
                StorageReference storageRef = storage.getReference();
                StorageReference remoteFile = storageRef.child(url);

                try {
                    final File localFile = File.createTempFile(String.valueOf(new Date().getTime()), "gpp");

                    remoteFile.getFile(localFile).addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                            try {
                                // Cached before waiters are notified, so a listener that requests
                                // the same path again gets an immediate getSoundNow.
                                soundMap.put(url, localFile);
                                for (GetSound wait : waitingSoundMap.get(url)) {
                                    wait.getSoundWait(localFile);
                                }
                                waitingSoundMap.remove(url);
                            } catch (Exception | Error e) {
                                Log.w(getClass().getCanonicalName(), "loadImage:failure: memory :" + url);
                                FirebaseCrash.report(new Exception("Sound buffer is full"));
                                // Only this sound's waiters are dropped; other downloads still
                                // deliver to theirs.
                                waitingSoundMap.remove(url);
                                clearBuffer();
                            }
                        }
                    }).addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            // Waiters are dropped without a callback; the next request for this
                            // path starts a fresh download.
                            waitingSoundMap.remove(url);

                        }
                    });
                } catch (Exception | Error exception) {
                    exception.printStackTrace();
                    waitingSoundMap.remove(url);
                }
            }
        }

    }

    /**
     * Available heap is max heap minus used heap (total minus free), in whole megabytes by integer
     * division by 2^20. Example: max 192 MB, total 100 MB, free 30 MB gives used 70 and a result
     * of 122.
     */
    public static long checkMemory() {

        Runtime runtime = Runtime.getRuntime();

        long usedMemInMB = (runtime.totalMemory() - runtime.freeMemory()) / 1048576L;

        long maxHeapSizeInMB = runtime.maxMemory() / 1048576L;

        long availHeapSizeInMB = maxHeapSizeInMB - usedMemInMB;

        Log.i("MEMORY","availHeapSizeInMB: "+availHeapSizeInMB);

        return  availHeapSizeInMB;
    }
    /**
     * Waiting maps are left intact, so downloads in flight still deliver and refill the caches;
     * System.gc() is only a request.
     */
    public static void clearBuffer(){

        Log.i("MEMORY","clear buffer");
        drawableMap.clear();
        soundMap.clear();
        System.gc();
    }

    /**
     * Example: ("a1", "7") gives "kankoku/users/a1/image-7.jpg"; this string is both the storage
     * path and the cache key.
     */
    public static String getImageUrl(String idArt,String idImage) {
        return "kankoku/users/" + idArt + "/image-" + idImage + ".jpg";
    }
    public static String getSoundUrl(String idArt,String idSound) {
        return "kankoku/users/" + idArt + "/sound-" + idSound + ".mpg4";
    }
}
