/*
 * Shows, in a three-column grid, the latest 30 entries posted under the wall node of one category,
 * and posts the current user's own entry to that same node each time the screen is created.
 * onCreate sets up the grid and adapter, reads the "category" extra (default "hima") and builds
 * the database reference. It then attaches one child listener to a date-ordered query limited to
 * the last 30 entries. Added snapshots become Messages appended to the adapter, and removed
 * snapshots are matched back out by their key. onDestroy detaches the listener from the reference.
 */
package hima.app.alpaga.kankoku;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.iid.FirebaseInstanceId;

import hima.app.alpaga.kankoku.data.Message;
import hima.app.alpaga.kankoku.data.Preferences;
import hima.app.alpaga.kankoku.tool.ProfileRecyclerViewAdapter;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Activity showing the profiles posted on a wall category
 */
public class CategoryActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private GridLayoutManager mLayoutManager;
    /**
     * Fed only by the child listener below: onChildAdded adds items and onChildRemoved removes
     * them.
     */
    private ProfileRecyclerViewAdapter adapter;
    private String refreshedToken;
    private String type;
    private DatabaseReference wallRef;
    private ChildEventListener eventListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        if (getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Initialize the recycler view
        recyclerView = findViewById(R.id.recyclerView);
        mLayoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new ProfileRecyclerViewAdapter(this);
        recyclerView.setAdapter(adapter);
        // The grid's size does not depend on the adapter content, so this hint lets item inserts
        // and removals skip resizing the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        // Get the category
        type = getIntent().getExtras().getString("category", "hima");

        // Get the database reference
        wallRef = FirebaseDatabase.getInstance().getReference(Preferences.APPBASENAME + "/wall/subjects/" + type);

        // get the user token to create the wall message
        refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Kept in a field so that onDestroy can detach the same instance that was registered.
        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {

                Log.i("Database", "getValue:" + dataSnapshot);
                try {
                    // The push key of the entry becomes the Message id, which is the only field
                    // Message.equals compares; the category goes in the message slot and read is
                    // always true.
                    String id = dataSnapshot.getKey();
                    String userFireID = dataSnapshot.child("userFireID").getValue(String.class);
                    String userName = dataSnapshot.child("userName").getValue(String.class);
                    String wallType = type;
                    // A child without a "date" value yields null here, the unboxing throws, and
                    // the catch below skips that entry.
                    Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    Message message = new Message(id, userFireID, userName, true, wallType, date);
                    adapter.addItemSimple(message);
                } catch (Exception | Error e) {
                    // Catching Error as well as Exception stops any failure while building one
                    // entry from leaving the callback; the failure is only reported and the grid
                    // goes without that entry.
                    FirebaseCrash.report(new Exception("Get category exception: " + e.getMessage()));
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            // Besides deletions on the server, a limitToLast(30) query fires this when a newer
            // entry pushes the oldest out of the window, e.g. a 31st post removes the earliest, so
            // the grid stays at 30.
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.d("Database", "getValue:" + dataSnapshot);
                try {
                    String id = dataSnapshot.getKey();
                    String userFireID = dataSnapshot.child("userFireID").getValue(String.class);
                    String userName = dataSnapshot.child("userName").getValue(String.class);
                    String wallType = type;
                    Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    Message message = new Message(id, userFireID, userName, true, wallType, date);
                    // The rebuilt Message carries the same key as the one added earlier, and since
                    // equality is by id alone it matches that item.
                    adapter.remove(message);
                } catch (Exception | Error e) {
                    FirebaseCrash.report(new Exception("Get category exception: " + e.getMessage()));
                }
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // listen of the current theme
        wallRef.orderByChild("date").limitToLast(30).addChildEventListener(
                eventListener);

        // Posts the user's own entry after the listener is attached, so the entry also arrives
        // through onChildAdded; a fresh push key is made on every onCreate, including recreation
        // after a configuration change.
        Map<String, Object> wallMessageMap = new HashMap<>();
        wallMessageMap.put("userFireID", refreshedToken);
        wallMessageMap.put("userName", Preferences.userName);
        wallMessageMap.put("userPlace", Preferences.userPlace);
        wallMessageMap.put("userAge", Preferences.userAge);
        wallMessageMap.put("sex", Preferences.userSex);
        wallMessageMap.put("message", type);
        wallMessageMap.put("lang", Locale.getDefault().getLanguage());
        // Placeholder that the server replaces with its own time in milliseconds, the value the
        // query orders by.
        wallMessageMap.put("date", ServerValue.TIMESTAMP);
        wallRef.push().setValue(wallMessageMap);

    }

    @Override
    public void onDestroy() {
        //the wall ref database
        if (wallRef != null && eventListener != null)
            wallRef.removeEventListener(eventListener);
        super.onDestroy();
    }

}
