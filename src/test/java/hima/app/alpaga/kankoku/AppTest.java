/*
 * Base class for the app's tests. Before each test it resets the shared database instance, the
 * recorded pushes, owned items, static preferences, the image buffer, and the media and microphone
 * setup. After each test it destroys every activity it opened. Tests start screens with launch,
 * open or openNext, then drive the main looper with idle or waitFor, since database writes,
 * storage transfers and listener callbacks are only delivered when the looper runs. The read,
 * children, stored and listeners helpers inspect what the app left behind, and texts, type and row
 * work on conversation lists.
 */
package hima.app.alpaga.kankoku;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import hima.app.alpaga.kankoku.data.Message;
import hima.app.alpaga.kankoku.data.Preferences;
import hima.app.alpaga.kankoku.tool.Buffer;
import hima.app.alpaga.kankoku.tool.MessageRecyclerViewAdapter;
import hima.app.alpaga.kankoku.tool.Restriction;
import standin.ChatbotServer;
import standin.FcmServer;
import standin.Microphone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as Android does, on the stand-ins of stubs/, each test from a clean state.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    /**
     * The token the app takes as its own user id, read once when the class loads; launch stores it
     * as USERID, and paths such as kankoku/users/ME/... are built on it.
     */
    protected static final String ME = FirebaseInstanceId.getInstance().getToken();
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers of every activity built through open, kept so closeActivities can take each one
     * down after the test.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void cleanState() throws Exception {
        ChatbotServer.start();
        FcmServer.start();
        // Uses reflection to clear the shared database instance's root and its list of registered
        // listenings, so no data or listener carries over from an earlier test.
        field(FirebaseDatabase.class, "root").set(FirebaseDatabase.getInstance(), null);
        ((List<?>) field(FirebaseDatabase.class, "listenings").get(FirebaseDatabase.getInstance())).clear();
        // Cleared under the map's own lock, the same one pushesTo takes when reading it.
        synchronized (FcmServer.pushes) {
            FcmServer.pushes.clear();
        }
        BillingClient.setOwnedItems();
        // Static fields keep their values between tests in the same JVM. Restriction's lastDate
        // and Microphone's holder are reset by reflection, and Preferences directly, to a profile
        // with no id and hasProfile false.
        field(Restriction.class, "lastDate").set(null, null);
        field(Microphone.class, "holder").set(null, null);
        Preferences.id = null;
        Preferences.userName = "(*_*)";
        Preferences.userID = "";
        Preferences.userSex = "1";
        Preferences.userAge = "20";
        Preferences.userPlace = "";
        Preferences.userText = "";
        Preferences.hasProfile = false;
        Preferences.isPremium = false;
        Buffer.clearBuffer();
        // Every media source reports a 300 ms duration with no preparation delay, so players can
        // be prepared without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // The package manager reports a microphone, so the recording flows in the tests find the
        // feature present.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
    }

    /**
     * Returns a field declared on exactly that class, not an inherited one, made accessible for
     * reading or writing private or static state; an unknown name throws NoSuchFieldException.
     */
    protected static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    @After
    public void closeActivities() {
        // Runs the remaining lifecycle steps for each activity built through open; activities
        // built directly with Robolectric are not in this list.
        for (ActivityController<?> controller : started) controller.pause().stop().destroy();
    }

    /** Runs what the main thread has to do in the next 200 ms (storage transfers take 100 ms). */
    protected static void idle() {
        // Advances the main looper's clock by 200 ms and runs whatever falls due, so a 100 ms
        // transfer started before the call completes inside it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Lets the main thread and the app's other threads run until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // Eight-second deadline. Each round idles the looper, then checks the condition before the
        // deadline, so a condition that first holds on the last round still passes. It then sleeps
        // 50 ms so other threads get time to progress.
        long end = System.currentTimeMillis() + 8000;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /** Starts the app from the launcher, with a stored profile or as on its first run. */
    protected MainActivity launch(boolean withProfile) {
        if (withProfile) {
            // Writes the profile into the "MainActivity" preferences file with commit, so it is
            // stored before the activity is built and reads it.
            SharedPreferences.Editor editor = app.getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
            editor.putBoolean(Preferences.HASPROFILE, true).putString(Preferences.USERID, ME)
                    .putString(Preferences.USERNAME, "Mika").putString(Preferences.USERSEX, "1")
                    .putString(Preferences.USERAGE, "25").putString(Preferences.USERPLACE, "東京都").commit();
        }
        // Goes through the package's launcher intent, so the cast fails if the launcher activity
        // is not MainActivity.
        return (MainActivity) open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Builds and shows the activity that the intent names, as Android does when it is started. */
    protected Activity open(Intent intent) {
        try {
            // Resolves the activity class from the intent's explicit component; an intent with no
            // component throws NullPointerException here.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start, post-create, resume and visible. The
            // controller is then recorded for teardown, and the looper is run once so work the
            // activity posted is done.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            started.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity the app started last, opened. */
    protected Activity openNext() {
        // Takes and removes the next entry from the application's queue of started activities, so
        // each call consumes one start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue("no activity started", intent != null);
        return open(intent);
    }

    protected static Fragment shown(android.support.v4.app.FragmentActivity activity) {
        // The fragment in the app's own R.id.content container, where the main screen swaps its
        // tabs; the single-fragment activities use android.R.id.content instead.
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    protected void write(String path, Object value) {
        // Writes through the same database instance the app uses, then idles so the app's
        // listeners see the change before the next assertion.
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    protected void push(String path, Object value) {
        // Like write, but under a new child key generated by push.
        FirebaseDatabase.getInstance().getReference(path).push().setValue(value);
        idle();
    }

    /** The bytes storage holds at the path, or null. */
    protected static byte[] stored(String path) throws Exception {
        // Downloads into a temporary file. If the success listener has not run within one idle,
        // the path counts as empty and null is returned.
        File file = File.createTempFile("stored", ".bin");
        final boolean[] done = new boolean[1];
        FirebaseStorage.getInstance().getReference().child(path).getFile(file).addOnSuccessListener(snapshot -> done[0] = true);
        idle();
        return done[0] ? Files.readAllBytes(file.toPath()) : null;
    }

    /** What the database holds at the path. */
    protected DataSnapshot read(String path) {
        // Registers a value listener just long enough for one idle to deliver the snapshot, then
        // removes it so it is not counted by listeners; gives null if nothing was delivered.
        final DataSnapshot[] result = new DataSnapshot[1];
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        };
        FirebaseDatabase.getInstance().getReference(path).addValueEventListener(listener);
        idle();
        FirebaseDatabase.getInstance().getReference(path).removeEventListener(listener);
        return result[0];
    }

    /** How many listeners the app keeps on the path. */
    protected static int listeners(String path) throws Exception {
        int count = 0;
        // Walks the database's private listenings list and counts entries whose query path, a list
        // of segments, equals the path split on "/". Example: "kankoku/wall/messages" matches the
        // segments [kankoku, wall, messages].
        for (Object listening : (List<?>) field(FirebaseDatabase.class, "listenings").get(FirebaseDatabase.getInstance())) {
            Object query = field(listening.getClass(), "query").get(listening);
            if (field(Query.class, "path").get(query).equals(Arrays.asList(path.split("/")))) count++;
        }
        return count;
    }

    /** The children the database holds at the path, in key order. */
    protected List<DataSnapshot> children(String path) {
        // Collects only the onChildAdded calls delivered during one idle, in delivery order;
        // changed, removed and moved children are ignored.
        final List<DataSnapshot> children = new ArrayList<>();
        ChildEventListener listener = new ChildEventListener() {
            public void onChildAdded(DataSnapshot snapshot, String previous) {
                children.add(snapshot);
            }

            public void onChildChanged(DataSnapshot snapshot, String previous) {
            }

            public void onChildRemoved(DataSnapshot snapshot) {
            }

            public void onChildMoved(DataSnapshot snapshot, String previous) {
            }

            public void onCancelled(DatabaseError error) {
            }
        };
        FirebaseDatabase.getInstance().getReference(path).addChildEventListener(listener);
        idle();
        FirebaseDatabase.getInstance().getReference(path).removeEventListener(listener);
        return children;
    }

    /** The texts of a list's rows, without its ad rows. */
    protected static List<String> texts(Activity activity, int list) {
        List<String> texts = new ArrayList<>();
        // Reads the adapter's items directly, so rows not yet laid out are included; items whose
        // user is "PUB" are skipped.
        for (Message message : ((MessageRecyclerViewAdapter) ((RecyclerView) activity.findViewById(list)).getAdapter()).getItems())
            if (!message.getUser().equals("PUB")) texts.add(message.getMessage());
        return texts;
    }

    /** Writes in a conversation's field and taps send. */
    protected static void type(Activity activity, String text) {
        ((SearchView) activity.findViewById(R.id.messageWrite)).setQuery(text, false);
        // setQuery with submit false only fills the field; the send happens through the button
        // click, and idle lets the resulting write reach the database.
        activity.findViewById(R.id.sendButton).performClick();
        idle();
    }

    /** The row at the position, scrolled into view. */
    protected static View row(RecyclerView list, int position) {
        // Scrolling first makes the list bind a view holder for the position;
        // findViewHolderForAdapterPosition can give null for a row that is off screen.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
