/*
 * Lists the user's conversations from kankoku/users/<user id>/messages, where each child is keyed
 * by the peer's id and holds the latest message of that conversation. onCreateView attaches a
 * child listener that turns added and changed children into Message items, and removes an item
 * when its child is deleted. onDestroyView detaches that listener. A column count passed in the
 * arguments chooses between a list layout and a grid, and onResume clears the app's notification.
 */
package hima.app.alpaga.kankoku.fragment;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;

import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.data.Message;
import hima.app.alpaga.kankoku.data.Preferences;
import hima.app.alpaga.kankoku.tool.MessageRecyclerViewAdapter;

import java.util.Date;

/**
 * A fragment representing a list of conversations.
 */
public class MessagesFragment extends Fragment {

    /**
     * Argument key read in onCreate; the value is 1 when no arguments are given.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    private int mColumnCount = 1;


    private DatabaseReference myRef;
    private ChildEventListener eventListener;
    private SwipeRefreshLayout mSwipe;

    private RecyclerView recyclerView;
    private FirebaseDatabase database;
    private MessageRecyclerViewAdapter adapter;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public MessagesFragment() {
    }

    /**
     * Passes the column count through the fragment's arguments so that it survives re-creation by
     * the fragment manager.
     */
    @SuppressWarnings("unused")
    public static MessagesFragment newInstance(int columnCount) {
        MessagesFragment fragment = new MessagesFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages_list, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        mSwipe = view.findViewById(R.id.swipe);


        database = FirebaseDatabase.getInstance();

        // Set here as well, because myRef's path needs the user's id before any conversation can
        // be read.
        Preferences.id = FirebaseInstanceId.getInstance().getToken();
        myRef = database.getReference("kankoku/users/" + Preferences.id + "/messages");

        // Set the layout manager
        Context context = view.getContext();
        // A count of 1 or less gives a single-column list; for example, 3 gives a three-column
        // grid.
        if (mColumnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
        }

        adapter = new MessageRecyclerViewAdapter(getActivity());

        // Set the adapter
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                try {
                    Log.d("Database", "getValue:" + dataSnapshot);
                    String id = dataSnapshot.getKey();
                    // The id and the conversation id are both the child key, which is the peer's
                    // user id.
                    String conv_id = dataSnapshot.getKey();
                    String conv_name = dataSnapshot.child("conversationName").getValue(String.class);
                    String message = dataSnapshot.child("message").getValue(String.class);
                    Boolean isNew = dataSnapshot.child("new").getValue(Boolean.class);
                    // Entries without a date are skipped. Other read failures, such as a missing
                    // "new" flag when !isNew unboxes it, end in the catch, which reports them and
                    // skips the entry.
                    if(dataSnapshot.hasChild("date") == false)
                        return;
                    Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    // The constructor with type and sound is used only when both fields are
                    // present; a type without a sound falls through to the plain constructor.
                    if(dataSnapshot.hasChild("type")) {
                        String type = dataSnapshot.child("type").getValue(String.class);
                        if(dataSnapshot.hasChild("sound")) {
                            String sound = dataSnapshot.child("sound").getValue(String.class);
                            Message m = new Message(id, conv_id, conv_name, !isNew, message, date, type, sound);
                            adapter.addItemSimple(m);
                            return;
                        }
                    }
                    Message m = new Message(id, conv_id, conv_name, !isNew, message, date);
                    adapter.addItemSimple(m);
                }catch(Exception e) {
                    FirebaseCrash.report(new Exception("Get message exception: " + e.getMessage()));
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                try {
                    String id = dataSnapshot.getKey();
                    String conv_id = dataSnapshot.getKey();
                    String conv_name = dataSnapshot.child("conversationName").getValue(String.class);
                    String message = dataSnapshot.child("message").getValue(String.class);
                    Boolean isNew = dataSnapshot.child("new").getValue(Boolean.class);
                    if(dataSnapshot.hasChild("date") == false)
                        return;
                    Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    Message m = new Message(id, conv_id, conv_name, !isNew, message, date);

                    adapter.addItemSimple(m);
                }catch(Exception e) {
                    FirebaseCrash.report(new Exception("Get message exception: " + e.getMessage()));
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.d("Database", "removeValue:" + dataSnapshot);
                String key = dataSnapshot.getKey();
                // Only the key is meaningful here; the Message carries an empty name and a null
                // date, and the adapter's remove is given this placeholder.
                Message m = new Message(key, key, "", true, key, null);
                adapter.remove(m);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // Shows the 25 conversations with the latest dates, then follows any later changes.
        myRef.orderByChild("date").limitToLast(25).addChildEventListener(eventListener);

        // Swipe Refresh
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing does not query the database; it only rebinds the adapter's current
                // items.
                Toast.makeText(getContext(), getString(R.string.refresh), Toast.LENGTH_SHORT).show();
                adapter.notifyDataSetChanged();
                mSwipe.setRefreshing(false);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opening the list clears the notification posted under Preferences.notificationID.
        NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(Preferences.notificationID);
    }


    @Override
    public void onDestroyView() {
        // The listener stays attached while the view lives; onCreateView adds it again.
        if (myRef != null && eventListener != null) {
            myRef.removeEventListener(eventListener);
        }
        super.onDestroyView();
    }
}
