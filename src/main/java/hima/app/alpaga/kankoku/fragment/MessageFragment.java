/*
 * Runs a two-person chat screen on the Firebase Realtime Database, keyed by this device's instance
 * token (Preferences.id) and the other user's id (coid) taken from the launching intent or the
 * fragment arguments. onCreateView attaches listeners to both users' send lists, to the two block
 * flags and to the other user's notification setting; these update the adapter and the shared
 * flags blocked and coidAcceptNotification. Text, stamps, sounds, uploaded images and recorded
 * voice all end in sendMessage, which writes four copies of each message and may send a push
 * notification or schedule an automatic reply. onDestroy detaches the listeners that onCreateView
 * attached.
 */
package hima.app.alpaga.kankoku.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.data.Message;
import hima.app.alpaga.kankoku.data.Preferences;
import hima.app.alpaga.kankoku.data.Sounds;
import hima.app.alpaga.kankoku.fake.ResponseGenerator;
import hima.app.alpaga.kankoku.firebase.FirebaseTool;
import hima.app.alpaga.kankoku.tool.Buffer;
import hima.app.alpaga.kankoku.tool.ImageTool;
import hima.app.alpaga.kankoku.tool.ItemAnimator;
import hima.app.alpaga.kankoku.tool.MessageRecyclerViewAdapter;
import hima.app.alpaga.kankoku.tool.StampRecyclerViewAdapter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The chat state lives in fields that listeners set, and both sendMessage and the menu read them,
 * so a change made by a listener affects the next send without any further call.
 */
public class MessageFragment extends Fragment {
    /**
     * Static, so every instance shares one background thread, and replies scheduled for the "fake"
     * user run off the main thread.
     */
    private static final Timer timer = new Timer();
    /**
     * Stays true until the other user's notification node is read, so messages sent before that
     * read still try to notify.
     */
    private Boolean coidAcceptNotification = true;
    /**
     * Recomputed from blocks on every block update; sendMessage and each send option in the menu
     * refuse to act while it is true.
     */
    private Boolean blocked = false;
    // each side's block node by its key, so that either one still set to true blocks
    private final Map<String, Boolean> blocks = new HashMap<>();
    private FirebaseDatabase database;
    private DatabaseReference blockRef, blockedRef, myRef, myRefSend, userNotification;
    private ValueEventListener blockListener, userNotificationListener;
    private ChildEventListener myRefListener, myRefSendListener;
    private MessageRecyclerViewAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private Button sendButton;
    private SearchView search;
    private AlertDialog stampsAlertDialog, soundsAlertDialog;
    private String coid, coidName;
    private SwipeRefreshLayout mSwipeLayout;

    /**
     * Android recreates fragments through this empty constructor, and the conversation comes from
     * the intent extras or the arguments instead.
     */
    public MessageFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_message_card, container, false);

        // The activity's extras win only when they carry a "user" id; otherwise the fragment's own
        // arguments are used.
        Bundle bundle = getActivity().getIntent().getExtras();
        if (bundle == null || bundle.getString("user") == null) {
            bundle = getArguments();
        }

        // These defaults stay only when neither source gives a bundle; a bundle without "user"
        // leaves coid null.
        coid = "0";
        coidName = "";
        if (bundle != null) {
            coid = bundle.getString("user");
            coidName = bundle.getString("userName");
            Boolean question = bundle.getBoolean("question_response");
            // This send runs before the block listeners are attached, so the blocked check in
            // sendMessage still sees its initial false.
            if (question) sendMessage("QUESTION_RESPONSE", coid, coidName, null);
        }

        Log.e(getClass().getCanonicalName(), "COID:" + coid);
        Log.e(getClass().getCanonicalName(), "COName:" + coidName);
        Log.e(getClass().getCanonicalName(), "MyID:" + Preferences.id);
        // The id is logged and then replaced, so the log shows the value stored before this screen
        // opened, and every path built below uses the fresh token.
        Preferences.id = FirebaseInstanceId.getInstance().getToken();

        database = FirebaseDatabase.getInstance();
        // blockRef is my flag for the other user and blockedRef is theirs for me. Their last path
        // segments differ (coid and my id), so the one listener can tell them apart by key.
        blockRef = database.getReference("kankoku/block/" + Preferences.id + "/" + coid);
        blockedRef = database.getReference("kankoku/block/" + coid + "/" + Preferences.id);
        blockListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                if (dataSnapshot == null) return;
                blocks.put(dataSnapshot.getKey(), Boolean.TRUE.equals(dataSnapshot.getValue(Boolean.class)));
                blocked = blocks.containsValue(true);
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        blockRef.addValueEventListener(blockListener);
        blockedRef.addValueEventListener(blockListener);
        getActivity().setTitle(coidName);
        setHasOptionsMenu(true);
        mSwipeLayout = rootView.findViewById(R.id.swipeA);
        mRecyclerView = rootView.findViewById(R.id.recyclerViewA);
        sendButton = rootView.findViewById(R.id.sendButton);
        search = rootView.findViewById(R.id.messageWrite);
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MessageRecyclerViewAdapter(getContext());
        mAdapter.setClickable(false);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setItemAnimator(new ItemAnimator(getActivity()));
        // Pulling to refresh only redraws what the adapter already holds; it fetches nothing from
        // the database.
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(getContext(), MessageFragment.this.getString(R.string.refresh), Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
                mSwipeLayout.setRefreshing(false);
            }
        });
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false for an empty query lets the SearchView keep its default
                // behaviour and sends nothing.
                if (query == null || query.equals("")) return false;

                sendMessage(query, coid, coidName, null);
                search.setQuery("", false);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String query = search.getQuery().toString();
                // The button repeats the submit path: an empty field sends nothing, and a sent
                // text clears the field without submitting it again.
                if (query.equals("")) return;
                sendMessage(query, coid, coidName, null);
                search.setQuery("", false);
            }
        });

        // Messages the other user sent to me, read from their send list under my id.
        myRef = database.getReference("kankoku/users/" + coid + "/send/" + Preferences.id);
        myRefListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                try {
                    // New message
                    Log.d("Database", "getValue (userMessage):" + dataSnapshot);
                    String id = dataSnapshot.getKey();
                    String name = dataSnapshot.child("user").getValue(String.class);
                    String conversationName = dataSnapshot.child("userName").getValue(String.class);
                    String message = dataSnapshot.child("message").getValue(String.class);
                    // A child without "date" makes this unboxing throw, so the message is reported
                    // through FirebaseCrash and never shown.
                    Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    Boolean read = dataSnapshot.child("new").getValue(Boolean.class);
                    // The stored flag means "new", so it is inverted: new=true gives read=false,
                    // and a missing flag counts as read.
                    if (read != null) read = !read;
                    else read = true;
                    Message m = new Message(id, name, conversationName, read, message, date);
                    if (dataSnapshot.hasChild("type")) {
                        String type = dataSnapshot.child("type").getValue(String.class);
                        // type and sound are copied only when both children exist; a "type" alone
                        // is ignored here.
                        if (dataSnapshot.hasChild("sound")) {
                            String sound = dataSnapshot.child("sound").getValue(String.class);
                            m.type = type;
                            m.sound = sound;
                        }
                    }
                    // Anything whose date is over 100 ms old (history loaded on open) is added
                    // without animation. Only a message stamped in the last 100 ms is animated and
                    // scrolled to position 0.
                    if (new Date().getTime() - date.getTime() > 100) mAdapter.addItemSimple(m);
                    else {
                        mAdapter.addItemAnimated(m);
                        mRecyclerView.scrollToPosition(0);
                    }
                    // Showing an unread incoming message marks it read in the other user's send
                    // list, so it is reported as new only once.
                    if (!read) dataSnapshot.getRef().child("new").setValue(false);
                } catch (Exception e) {
                    FirebaseCrash.report(new Exception("Get message exception: " + e.getMessage()));
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.d("Database", "removeValue:" + dataSnapshot);
                String id = dataSnapshot.getKey();
                // The placeholder holds only the removed key, which fills its id, name and message
                // fields; the conversation name is empty and the date is null.
                mAdapter.remove(new Message(id, id, "", true, id, null));
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        // Only the latest 40 messages by date in this direction load, and older ones never reach
        // the adapter; the other direction has its own limit, so up to 80 show in all.
        myRef.orderByChild("date").limitToLast(40).addChildEventListener(myRefListener);

        // My own sent messages to the other user. Together with myRef this gives both sides of the
        // conversation, merged in one adapter.
        myRefSend = database.getReference("kankoku/users/" + Preferences.id + "/send/" + coid);
        myRefSendListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                try {
                    // New message
                    Log.d("Database", "getValue (userMessage):" + dataSnapshot);
                    String id = dataSnapshot.getKey();
                    String name = dataSnapshot.child("user").getValue(String.class);
                    String conversationName = dataSnapshot.child("userName").getValue(String.class);
                    String message = dataSnapshot.child("message").getValue(String.class);
                    Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    Boolean read = dataSnapshot.child("new").getValue(Boolean.class);
                    if (read != null) read = !read;
                    else read = true;
                    Message m = new Message(id, name, conversationName, read, message, date);
                    if (dataSnapshot.hasChild("type")) {
                        String type = dataSnapshot.child("type").getValue(String.class);
                        if (dataSnapshot.hasChild("sound")) {
                            String sound = dataSnapshot.child("sound").getValue(String.class);
                            m.type = type;
                            m.sound = sound;
                        }
                    }
                    // The same 100 ms age test as for incoming messages: my own send comes back
                    // with a server timestamp close to now and is animated.
                    if (new Date().getTime() - date.getTime() > 100) mAdapter.addItemSimple(m);
                    else {
                        mAdapter.addItemAnimated(m);
                        mRecyclerView.scrollToPosition(0);
                    }
                } catch (Exception e) {
                    FirebaseCrash.report(new Exception("Get message exception: " + e.getMessage()));
                }
            }

            // Fires on my own messages, for example when the other side clears "new" after
            // reading. The message is rebuilt in full and passed to addItemAnimated again.
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                try {
                    // Updated message
                    Log.d("Database", "getValue (userMessage):" + dataSnapshot);
                    String id = dataSnapshot.getKey();
                    String name = dataSnapshot.child("user").getValue(String.class);
                    String conversationName = dataSnapshot.child("userName").getValue(String.class);
                    String message = dataSnapshot.child("message").getValue(String.class);
                    Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                    Boolean read = dataSnapshot.child("new").getValue(Boolean.class);
                    if (read != null) read = !read;
                    else read = true;
                    Message m = new Message(id, name, conversationName, read, message, date);
                    // Unlike onChildAdded, type and sound are read directly and become null when
                    // absent.
                    m.type = dataSnapshot.child("type").getValue(String.class);
                    m.sound = dataSnapshot.child("sound").getValue(String.class);
                    mAdapter.addItemAnimated(m);
                } catch (Exception e) {
                    FirebaseCrash.report(new Exception("Get message exception: " + e.getMessage()));
                }
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.d("Database", "removeValue:" + dataSnapshot);
                String id = dataSnapshot.getKey();
                mAdapter.remove(new Message(id, id, "", true, id, null));
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        myRefSend.orderByChild("date").limitToLast(40).addChildEventListener(myRefSendListener);


        // STAMPS
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The stamp picker is inflated once per view and kept in a dialog, so each later menu tap
        // only shows it again.
        View popupView = layoutInflater.inflate(R.layout.popup_stamp, rootView.findViewById(R.id.layout_root));
        RecyclerView stampsRecycle = popupView.findViewById(R.id.recycleView);
        // Two rows that scroll sideways.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(popupView.getContext(), 2, GridLayoutManager.HORIZONTAL, false);
        stampsRecycle.setAdapter(new StampRecyclerViewAdapter(getContext(), new StampRecyclerViewAdapter.OnStampClick() {
            @Override
            public void onClick(int code) {
                // The stamp code travels in the text as "STAMP:<code>"; sendMessage later turns
                // that prefix into a stamp notification.
                sendMessage("STAMP:" + code, coid, coidName, null);
                // hide rather than dismiss keeps the dialog for the next use.
                stampsAlertDialog.hide();
            }
        }));
        stampsRecycle.setLayoutManager(gridLayoutManager);
        stampsRecycle.setHasFixedSize(true);
        AlertDialog.Builder stampBuilder = new AlertDialog.Builder(getContext());
        stampBuilder.setView(popupView);
        stampsAlertDialog = stampBuilder.create();

        // SOUNDS
        AlertDialog.Builder soundsBuilder = new AlertDialog.Builder(getContext());
        soundsBuilder.setTitle(R.string.sound);
        final ListView sounds = new ListView(getContext());
        // Sounds.soundsName holds string resource ids, resolved here into labels in the same order
        // as Sounds.sounds.
        String[] soundsNames = new String[Sounds.soundsName.length];
        for (int i = 0; i < Sounds.soundsName.length; i++)
            soundsNames[i] = getString(Sounds.soundsName[i]);
        ListAdapter adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, android.R.id.text1, soundsNames);
        sounds.setAdapter(adapter);
        soundsBuilder.setView(sounds);
        sounds.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The sound plays locally first, and the list position is sent as
                // "SOUND:<position>", so both sides must index the same Sounds arrays. For
                // example, tapping the third row plays Sounds.sounds[2] and sends "SOUND:2".
                MediaPlayer player = MediaPlayer.create(getActivity(), Sounds.sounds[position]);
                player.setOnCompletionListener(Sounds.release);
                player.start();
                sendMessage("SOUND:" + position, coid, coidName, null);
                soundsAlertDialog.hide();
            }
        });
        soundsAlertDialog = soundsBuilder.create();
        // The other user's notification settings; only the "accept" child is read.
        userNotification = database.getReference("kankoku/notification/" + coid);
        userNotificationListener = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                try {
                    // A snapshot without "accept" leaves the last known value in place instead of
                    // resetting it to true.
                    if (dataSnapshot.hasChild("accept"))
                        coidAcceptNotification = dataSnapshot.child("accept").getValue(Boolean.class);
                } catch (Exception | Error e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };
        userNotification.addValueEventListener(userNotificationListener);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(coid, Preferences.notificationID);
        // Clears the unread mark on my summary of this conversation each time the screen returns
        // to the foreground.
        database.getReference("kankoku/users/" + Preferences.id + "/messages/" + coid).child("new").setValue(false);
    }

    /**
     * Builds one message map and writes it to four places: the receiver's receive list, my send
     * list, and a conversation summary on each side. Then it either schedules an automatic reply
     * for the "fake" user or sends a push notification. sound, when given, is a storage path that
     * adds type "sound".
     */
    private void sendMessage(String message, String userId, String userName, String sound) {
        if (message.isEmpty()) return;
        if (blocked) {
            Toast.makeText(getContext(), R.string.blocked, Toast.LENGTH_LONG).show();
            return;
        }
        Log.e("SendMessage", message);
        Map<String, Object> value = new HashMap<>();
        value.put("user", Preferences.id);
        value.put("userName", Preferences.userName);
        value.put("sendUser", Preferences.id);
        value.put("sendUserName", Preferences.userName);
        value.put("receiveUser", userId);
        value.put("receiveUserName", userName);
        value.put("message", message);
        // A message to "fake" starts as already read, since there is no real recipient.
        if (userId.equals("fake")) value.put("new", false);
        else value.put("new", true);
        // The server fills in the timestamp, and both listeners order and animate by it.
        value.put("date", ServerValue.TIMESTAMP);
        if (sound != null) {
            value.put("type", "sound");
            value.put("sound", sound);
        }
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        // push gives each copy its own generated key, so the receive and send copies of one
        // message have different keys.
        db.getReference("kankoku/users/" + userId + "/receive/" + Preferences.id).push().setValue(value);
        db.getReference("kankoku/users/" + Preferences.id + "/send/" + userId).push().setValue(value);
        // The summaries are single nodes that each message overwrites. The map is edited between
        // the two writes, so the receiver's summary is named after me and keeps "new", while mine
        // is named after them with new=false.
        DatabaseReference receiver = db.getReference("kankoku/users/" + userId + "/messages/" + Preferences.id);
        value.put("conversationName", Preferences.userName);
        receiver.setValue(value);
        DatabaseReference sender = db.getReference("kankoku/users/" + Preferences.id + "/messages/" + userId);
        value.put("conversationName", userName);
        value.put("new", false);
        sender.setValue(value);
        // The reply, if any, is computed now but written two seconds later on the shared timer
        // thread; a null reply schedules nothing.
        if (userId.equals("fake")) {
            ResponseGenerator.setUp(getContext());
            final String response = ResponseGenerator.replyTo(message);
            if (response == null) return;
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    sendFake("fake", "カレン", response);
                }
            };
            timer.schedule(task, 2000);
        } else if (!coidAcceptNotification) {
            return;
        } else {
            String type = null;
            // Prefix commands are turned into a readable label plus a type only while attached,
            // because getString needs the fragment. For example, "STAMP:3" becomes the stamp label
            // with type "stamp", and plain text is sent as typed with type null.
            if (!isDetached()) {
                if (message.startsWith("IMG:")) {
                    message = getString(R.string.image);
                    type = "image";
                } else if (message.startsWith("STAMP:")) {
                    message = getString(R.string.stamp);
                    type = "stamp";
                } else if (message.startsWith("SOUND:")) {
                    message = getString(R.string.sound);
                    type = "sound";
                } else if (message.startsWith("AUDIO:")) {
                    message = getString(R.string.voice);
                    type = "voice";
                } else if (message.startsWith("QUESTION_RESPONSE")) {
                    message = getString(R.string.response_success);
                    type = "response_success";
                }
            }
            // The body joins my display name and the message text with a full-width colon.
            FirebaseTool.sendNotification(userId, getString(R.string.getNewMessage), Preferences.userName + "：" + message, "getNewMessage", type);
        }
    }

    /**
     * Writes the reply as if the "fake" user had sent it to me. The same four writes happen in the
     * other direction, using coid for the paths, so the reply shows up through myRef in the
     * conversation that is open when the timer fires.
     */
    private void sendFake(String user, String name, String response) {
        Map<String, Object> map = new HashMap<>();
        map.put("user", user);
        map.put("userName", name);
        map.put("sendUser", user);
        map.put("sendUserName", name);
        map.put("receiveUser", Preferences.id);
        map.put("receiveUserName", Preferences.userName);
        map.put("message", response);
        // The reply is marked new, so myRef's listener flags it read as soon as it shows.
        map.put("new", true);
        map.put("date", ServerValue.TIMESTAMP);
        FirebaseDatabase db = FirebaseDatabase.getInstance();
        db.getReference("kankoku/users/" + Preferences.id + "/receive/" + coid).push().setValue(map);
        db.getReference("kankoku/users/" + coid + "/send/" + Preferences.id).push().setValue(map);
        DatabaseReference receiver = db.getReference("kankoku/users/" + coid + "/messages/" + Preferences.id);
        map.put("conversationName", Preferences.userName);
        receiver.setValue(map);
        DatabaseReference sender = db.getReference("kankoku/users/" + Preferences.id + "/messages/" + coid);
        map.put("conversationName", name);
        sender.setValue(map);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.chat_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every option that sends something checks blocked first and shows the blocked toast
        // instead. Removing the conversation is allowed even while blocked.
        switch (item.getItemId()) {
            case R.id.menuStamp:
                if (blocked) {
                    Toast.makeText(getContext(), R.string.blocked, Toast.LENGTH_LONG).show();
                    return true;
                }
                stampsAlertDialog.show();
                return true;
            case R.id.menuSound:
                if (blocked) {
                    Toast.makeText(getContext(), R.string.blocked, Toast.LENGTH_LONG).show();
                    return true;
                }
                soundsAlertDialog.show();
                return true;
            case R.id.menuSendImage:
                if (blocked) {
                    Toast.makeText(getContext(), R.string.blocked, Toast.LENGTH_LONG).show();
                    return true;
                }
                sendImage();
                return true;
            case R.id.menuVoice:
                if (blocked) {
                    Toast.makeText(getContext(), R.string.blocked, Toast.LENGTH_LONG).show();
                    return true;
                }
                recordVoice();
                return true;
            case R.id.menuRemove:
                remove();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Records to a temporary file in the app's private files directory while a dialog is open.
     * Stop uploads the file and sends a sound message that points to it, while cancel, back or a
     * touch outside stop the recorder and delete the file.
     */
    private void recordVoice() {
        Activity activity = getActivity();
        // A device without a microphone, or a detached fragment, gets only the error toast.
        if (activity != null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
            // The millisecond timestamp keeps file names apart across recordings.
            final File mFile = new File(activity.getFilesDir(), "tmp" + System.currentTimeMillis() + ".mpg4");
            final MediaRecorder mRecorder = new MediaRecorder();
            try {
                mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mRecorder.setOutputFile(mFile.getPath());
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                // prepare must succeed before start; on failure the recorder is released here and
                // start is never reached.
                mRecorder.prepare();
            } catch (IOException | RuntimeException e) {
                mRecorder.release();
                Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                Log.e(getClass().getSimpleName(), "prepare() failed");
                FirebaseCrash.report(new Exception("MediaRecorder in MessageFragment: " + e.getMessage()));
                return;
            }
            mRecorder.start();
            final AlertDialog.Builder voiceAlertDialog = new AlertDialog.Builder(getContext());
            voiceAlertDialog.setTitle(R.string.voice);
            voiceAlertDialog.setMessage(R.string.voice_recording);
            voiceAlertDialog.setPositiveButton(R.string.voice_stop, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mRecorder.stop();
                    mRecorder.release();
                    // dismiss does not fire the cancel listener, so the recorder is stopped and
                    // released only once on this path.
                    dialog.dismiss();

                    StorageReference storage = FirebaseStorage.getInstance().getReference();
                    // The storage path is built from my id and the current time, and it is passed
                    // on as the message's sound field.
                    final String sound = Buffer.getSoundUrl(Preferences.id, String.valueOf(System.currentTimeMillis()));
                    storage.child(sound).putFile(Uri.fromFile(mFile))
                            .addOnFailureListener(new OnFailureListener() {
                                @Override
                                public void onFailure(@NonNull Exception exception) {
                                    // The local file is deleted whether the upload fails or
                                    // succeeds.
                                    mFile.delete();
                                    if (getContext() != null)
                                        Toast.makeText(getContext(), getString(R.string.error) + exception.getMessage(), Toast.LENGTH_LONG).show();
                                    exception.printStackTrace();
                                }
                            })
                            .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                    mFile.delete();
                                    // the screen may be gone by now, and the message with it
                                    if (getContext() == null) return;
                                    Toast.makeText(getContext(), R.string.send_voice, Toast.LENGTH_LONG).show();
                                    // The text is the localized voice label; the storage path goes
                                    // in the sound argument, which makes sendMessage add type
                                    // "sound".
                                    sendMessage(getString(R.string.voice), coid, coidName, sound);
                                }
                            });
                }
            });
            voiceAlertDialog.setNegativeButton(R.string.voice_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            // the cancel button, back and a touch outside all end the recording here
            voiceAlertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mRecorder.stop();
                    mRecorder.release();
                    mFile.delete();
                }
            });
            voiceAlertDialog.create().show();
        } else {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    private void sendImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Request code 2 is given, but onActivityResult does not check it and handles every result
        // the same way.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a detached fragment ends here before any upload.
        if (resultCode == Activity.RESULT_CANCELED || getContext() == null) return;
        try {
            // The picked image goes through ImageTool.reduce with a limit of 640 before upload; a
            // null result is treated as "not an image" and ends in the error toast.
            Bitmap bitmap = ImageTool.reduce(getContext(), data.getData(), 640);
            if (bitmap == null) throw new IOException("Not an image: " + data.getData());
            StorageReference storage = FirebaseStorage.getInstance().getReference();
            // As with voice, the storage path is made from my id and the current time, and it is
            // sent as "IMG:<path>" after a successful upload.
            final String image = Buffer.getImageUrl(Preferences.id, String.valueOf(System.currentTimeMillis()));
            StorageReference storageImg = storage.child(image);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            // WebP at quality 70 is written into memory and uploaded as bytes, so no temporary
            // file is needed.
            bitmap.compress(Bitmap.CompressFormat.WEBP, 70, baos);
            storageImg.putBytes(baos.toByteArray()).addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(@NonNull Exception e) {
                    if (getContext() != null) Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                }
            }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                @Override
                public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                    if (getContext() == null) return;
                    Toast.makeText(getContext(), R.string.sendImage, Toast.LENGTH_LONG).show();
                    sendMessage("IMG:" + image, coid, coidName, null);
                }
            });
        } catch (IOException ex) {
            ex.printStackTrace();
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks for confirmation, then deletes only my side: my summary and my send and receive lists
     * for this user. The other user's copies stay.
     */
    private void remove() {
        final AlertDialog.Builder removeConfirm = new AlertDialog.Builder(getContext());
        removeConfirm.setMessage(getString(R.string.convRemove));
        removeConfirm.setTitle(getString(R.string.remove));
        removeConfirm.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                FirebaseDatabase db = FirebaseDatabase.getInstance();
                db.getReference("kankoku/users/" + Preferences.id + "/messages/" + coid).removeValue();
                db.getReference("kankoku/users/" + Preferences.id + "/send/" + coid).removeValue();
                db.getReference("kankoku/users/" + Preferences.id + "/receive/" + coid).removeValue();
                dialog.dismiss();
                // Leaves the chat once the delete requests are issued, without waiting for the
                // database to confirm.
                getActivity().onBackPressed();
            }
        });
        removeConfirm.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        removeConfirm.create().show();
    }

    @Override
    public void onDestroy() {
        // Each removal is guarded, so a fragment destroyed before its listeners were attached does
        // not fail here.
        if (blockRef != null && blockListener != null) blockRef.removeEventListener(blockListener);
        if (blockedRef != null && blockListener != null) blockedRef.removeEventListener(blockListener);
        if (myRef != null && myRefListener != null) myRef.removeEventListener(myRefListener);
        if (myRefSend != null && myRefSendListener != null) myRefSend.removeEventListener(myRefSendListener);
        if (coidAcceptNotification != null && userNotificationListener != null) userNotification.removeEventListener(userNotificationListener);
        super.onDestroy();
    }
}
