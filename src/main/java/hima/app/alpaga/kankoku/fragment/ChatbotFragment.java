/*
 * Runs a chat between the device user and a bot whose id is fixed to "robot", keeping the
 * conversation in Firebase Realtime Database and talking to the bot through a TaiwaSocket. Typed
 * text and stamps go through sendMessage, which hands the text to the socket and then writes
 * copies under both users' send, receive and messages paths. Bot replies come back through
 * receiveMessage, which writes the same set of copies with the roles swapped. Two child listeners,
 * one on the bot's send path and one on the user's send path, turn those database entries into
 * list items. reInit rebuilds the socket on every resume and on every language button press, init
 * receives the new socket asynchronously, and onPause stops it.
 */
package hima.app.alpaga.kankoku.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.SearchView;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.iid.FirebaseInstanceId;

import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.data.Message;
import hima.app.alpaga.kankoku.data.Preferences;
import hima.app.alpaga.kankoku.tool.MessageRecyclerViewAdapter;
import hima.app.alpaga.kankoku.tool.StampRecyclerViewAdapter;
import hima.app.alpaga.kankoku.tool.chatbot.Receiver;
import hima.app.alpaga.kankoku.tool.chatbot.TagConverter;
import hima.app.alpaga.kankoku.tool.chatbot.TaiwaSocket;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Implements Receiver so that TaiwaSocket.createTaiwaSocket can return the socket through init and
 * deliver bot output through receiveMessage; these callbacks can arrive off the UI thread.
 */
public class ChatbotFragment extends Fragment implements Receiver {

    private SwipeRefreshLayout mSwipeLayout;
    private SearchView search;

    private FirebaseDatabase database;
    /**
     * Id of the conversation partner, set to "robot" in onCreateView; every database path in this
     * class is built from it and Preferences.id.
     */
    private String coid;
    private String coidName;
    /**
     * Points at kankoku/users/robot/send/<user id>, which is where receiveMessage stores the bot's
     * replies, so this path is what makes them appear in the list.
     */
    private DatabaseReference receiveRef;
    private ChildEventListener receiveListener;
    /**
     * Points at kankoku/users/<user id>/send/robot, which is where sendMessage stores the user's
     * own messages.
     */
    private DatabaseReference sendRef;
    private ChildEventListener sendListener;

    private static final Timer timer = new Timer();

    /**
     * Language code passed to createTaiwaSocket. It is overwritten by the default_lang resource in
     * onCreateView and by the language buttons.
     */
    private String currentLang = "ja";

    private RecyclerView.LayoutManager mLayoutManager;
    private MessageRecyclerViewAdapter mAdapter;
    private Button langJaButton;
    private Button langKoButton;
    private Button langEnButton;
    private Button langFrButton;
    private Button langZhButton;
    /**
     * Stamp picker dialog, built once in onCreateView and shown from the menuStamp item.
     */
    private AlertDialog alertDialog;

    /**
     * Null until init delivers a socket, or if creating one failed; it is stopped in onPause and
     * before each reInit replaces it.
     */
    private TaiwaSocket socket;
    private Button sendButton;
    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.activity_message_card_bot, container, false);

        // All settings
        coid = "robot";
        coidName = getString(R.string.chatbot_name);
        currentLang =  getString(R.string.default_lang);
        // Must be set before the references below are built, because every path includes
        // Preferences.id.
        Preferences.id = FirebaseInstanceId.getInstance().getToken();
        getActivity().setTitle(coidName);

        // Create Menu
        setHasOptionsMenu(true);

        mSwipeLayout = view.findViewById(R.id.swipe);
        mRecyclerView = view.findViewById(R.id.recyclerViewA);
        sendButton = view.findViewById(R.id.sendButton);
        search = view.findViewById(R.id.messageWrite);

        langJaButton = view.findViewById(R.id.buttonLangJa);
        langKoButton = view.findViewById(R.id.buttonLangKo);
        langEnButton = view.findViewById(R.id.buttonLangEn);
        langFrButton = view.findViewById(R.id.buttonLangFr);
        langZhButton = view.findViewById(R.id.buttonLangZh);

        // Each language button stores its code and calls reInit, which stops the current socket
        // and asks for a new one in that language. Messages already in the list stay where they
        // are.
        langJaButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentLang = "ja";
                        reInit();
                    }
                }
        );
        langKoButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentLang = "ko";
                        reInit();
                    }
                }
        );
        langEnButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentLang = "en";
                        reInit();
                    }
                }
        );
        langFrButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentLang = "fr";
                        reInit();
                    }
                }
        );
        langZhButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        currentLang = "zh";
                        reInit();
                    }
                }
        );

        // Setup List
        mLayoutManager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new MessageRecyclerViewAdapter(getContext());
        // Message rows in this chat do not respond to taps.
        mAdapter.setClickable(false);
        mRecyclerView.setAdapter(mAdapter);
        mRecyclerView.setHasFixedSize(true);

        // Swipe Down Refresh
        mSwipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Toast.makeText(getContext(), getString(R.string.refresh), Toast.LENGTH_SHORT).show();
                mAdapter.notifyDataSetChanged();
                mSwipeLayout.setRefreshing(false);
            }
        });

        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Only non-empty text is sent, and the field is then cleared. Returning false for
                // empty text leaves the event to the default handling.
                if(s!=null && s.equals("")==false) {
                    sendMessage(s, coid, coidName);
                    search.setQuery("", false);

                    return true;
                }

                return false;
            }

            @Override
            public boolean onQueryTextChange(String newQuery) {
                return false;
            }
        });

        // The send button takes the same path as a keyboard submit and ignores an empty field.
        sendButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        String s = search.getQuery().toString();

                        if(s.equals(""))
                            return;

                        sendMessage(s, coid, coidName);
                        search.setQuery("", false);
                    }
                }
        );
        // Setup Firebase
        database = FirebaseDatabase.getInstance();
        // The bot's outgoing messages to this user, written by receiveMessage.
        receiveRef = database.getReference("kankoku/users/" + coid + "/send/" + Preferences.id);
        receiveListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                Log.d("Database", "getValue (userMessage):" + dataSnapshot);
                String id = dataSnapshot.getKey();
                String user = dataSnapshot.child("user").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String messageText = dataSnapshot.child("message").getValue(String.class);
                // The date field holds the server time in milliseconds that ServerValue.TIMESTAMP
                // was replaced with at write time.
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                Boolean isNew = dataSnapshot.child("new").getValue(Boolean.class);
                // An entry without a "new" flag counts as read. For example, new=true gives
                // isRead=false, and the flag is then written back as false below.
                boolean isRead = true;
                if (isNew != null) {
                    isRead = !isNew;
                }

                Message m = new Message(id, user, userName, isRead, messageText, date);
                mAdapter.addItemAnimated(m);

                mRecyclerView.scrollToPosition(0);

                // Set read to true
                if (!isRead) {
                    // Clears the flag in the database so that later loads show the message as
                    // read. receiveListener's onChildChanged is empty, so this write does not add
                    // a second list item.
                    dataSnapshot.getRef().child("new").setValue(false);
                }
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // Delivers the 40 entries with the latest dates first, then each entry added after that.
        receiveRef.orderByChild("date").limitToLast(40).addChildEventListener(receiveListener);

        // The user's outgoing messages to the bot, written by sendMessage.
        sendRef = database.getReference("kankoku/users/" + Preferences.id + "/send/" + coid);
        sendListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                Log.d("Database", "getValue (userMessage):" + dataSnapshot);
                String id = dataSnapshot.getKey();
                String user = dataSnapshot.child("user").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String messageText = dataSnapshot.child("message").getValue(String.class);
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                Boolean isNew = dataSnapshot.child("new").getValue(Boolean.class);
                boolean isRead = true;
                if (isNew != null) {
                    isRead = !isNew;
                }

                Message m = new Message(id, user, userName, isRead, messageText, date);
                mAdapter.addItemAnimated(m);

                // Jumps the list to position 0 after each added message.
                mRecyclerView.scrollToPosition(0);
            }

            // A changed entry is rebuilt as a Message and passed to addItemAnimated, without
            // scrolling.
            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
                Log.d("Database", "getValue (userMessage):" + dataSnapshot);
                String id = dataSnapshot.getKey();
                String user = dataSnapshot.child("user").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String messageText = dataSnapshot.child("message").getValue(String.class);
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                Boolean isNew = dataSnapshot.child("new").getValue(Boolean.class);
                boolean isRead = true;
                if (isNew != null) {
                    isRead = !isNew;
                }

                Message m = new Message(id, user, userName, isRead, messageText, date);
                mAdapter.addItemAnimated(m);
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {

            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };
        // Uses the same 40-entry window by date as receiveRef.
        sendRef.orderByChild("date").limitToLast(40).addChildEventListener(sendListener);

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_stamp, view.findViewById(R.id.layout_root));
        RecyclerView recyclerView = popupView.findViewById(R.id.recycleView);
        // Lays the stamps out in two rows that scroll horizontally.
        GridLayoutManager layoutManager = new GridLayoutManager(popupView.getContext(), 2, GridLayoutManager.HORIZONTAL, false);
        recyclerView.setAdapter(new StampRecyclerViewAdapter(getContext(), new StampRecyclerViewAdapter.OnStampClick() {
            @Override
            public void onClick(int stampId) {
                // A stamp is sent as ordinary text, "STAMP:" followed by its id, so stamp id 3
                // becomes "STAMP:3". Because it goes through sendMessage, it reaches the bot as
                // well as the database.
                sendMessage("STAMP:" + stampId, coid, coidName);
                alertDialog.hide();
            }
        }));
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);


        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        dialogBuilder.setView(popupView);
        alertDialog = dialogBuilder.create();

        return view;
    }

    /**
     * userId and userName belong to the receiver (coid and coidName here). The text goes to the
     * bot first, and then four database writes follow.
     */
    private void sendMessage(String message, final String userId, final String userName) {
        // Do not send empty messages
        if (message.isEmpty()) {
            return;
        }
        Log.i("SendMessage", message);

        // Sent Message to chatbot to handle it
        sendMessageToBot(message);



        Map<String, Object> userMessage = new HashMap<>();
        userMessage.put("user", Preferences.id);
        userMessage.put("userName", Preferences.userName);
        userMessage.put("sendUser", Preferences.id);
        userMessage.put("sendUserName", Preferences.userName);
        userMessage.put("receiveUser", userId);
        userMessage.put("receiveUserName", userName);
        userMessage.put("message", message);
        userMessage.put("new", false);
        // A placeholder that the server replaces with its own time; the listeners read this value
        // back as a Long.
        userMessage.put("date", ServerValue.TIMESTAMP);

        // Add a new entry with a generated key
        database.getReference("kankoku/users/" + userId + "/receive/" + Preferences.id).push().setValue(userMessage);
        database.getReference("kankoku/users/" + Preferences.id + "/send/" + userId).push().setValue(userMessage);

        // setValue replaces the whole node, so messages/<peer> holds only the latest message of
        // the conversation; MessagesFragment lists these nodes.
        DatabaseReference myMessages = database.getReference("kankoku/users/" + Preferences.id + "/messages/" + userId);
        // The user's summary node is labelled with the peer's name, and the bot's summary node is
        // labelled with the user's name.
        userMessage.put("conversationName", userName);
        myMessages.setValue(userMessage);
        DatabaseReference botMessages = database.getReference("kankoku/users/" + userId + "/messages/" + Preferences.id);
        userMessage.put("conversationName", Preferences.userName);
        botMessages.setValue(userMessage);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.chatbot_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // menuRemove asks for confirmation before deleting; menuStamp opens the stamp picker built
        // in onCreateView.
        switch (item.getItemId()) {
            case R.id.menuRemove:
                remove();
                return true;
            case R.id.menuStamp:
                alertDialog.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * After confirmation, deletes this user's messages, send and receive nodes for the bot; the
     * bot's own paths under kankoku/users/robot are left as they are. It then leaves this screen
     * with a back press.
     */
    private void remove() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
        dialog.setMessage(getString(R.string.convRemove));
        dialog.setTitle(getString(R.string.remove));
        dialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        FirebaseDatabase database = FirebaseDatabase.getInstance();
                        database.getReference("kankoku/users/" + Preferences.id + "/messages/" + coid).removeValue();
                        database.getReference("kankoku/users/" + Preferences.id + "/send/" + coid).removeValue();
                        database.getReference("kankoku/users/" + Preferences.id + "/receive/" + coid).removeValue();
                        dialogInterface.dismiss();
                        getActivity().onBackPressed();
                    }
                });
        dialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Shows an error toast instead of sending when no socket is held, for example before init has
     * run or after socket creation has failed.
     */
    private void sendMessageToBot(String message) {
        if (message.equals("")) {
            return;
        }

        if (socket != null) {
            socket.sendAsync(message);
        } else {
            Log.v(getClass().getCanonicalName(), "socket is null");
            Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Receiver callback for TaiwaSocket.createTaiwaSocket. The socket is kept, in place of the
     * stopped one; a non-null one starts reading. A null one gives a toast, but only while
     * attached to an activity. Either way the spinner started by reInit stops.
     */
    @Override
    public void init(final TaiwaSocket socket) {
        this.socket = socket;
        if (socket != null) {
            this.socket.readAsync();
        }
        // init runs on the socket's thread, so the spinner and the toast are handled on the UI
        // thread.
        mSwipeLayout.post(new Runnable() {
            @Override
            public void run() {
                mSwipeLayout.setRefreshing(false);
                if (socket == null && getActivity() != null) {
                    Toast.makeText(getActivity(), R.string.error, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Raw data is not used here; only receiveMessage produces chat entries.
     */
    @Override
    public void receiveData(String data) {

    }

    /**
     * Ignores null or empty output, and output that arrives while the fragment is not attached to
     * an activity. The database writes are made on the UI thread, where getString and TagConverter
     * run.
     */
    @Override
    public void receiveMessage(final String data) {
        if (data == null) {
            return;
        }

        if (data.isEmpty()) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Received Message
                String message = TagConverter.convertToMessage(data, getActivity());

                Map<String, Object> userMessage = new HashMap<>();
                userMessage.put("user", "robot");
                userMessage.put("userName", getString(R.string.chatbot_name));
                userMessage.put("sendUser", "robot");
                userMessage.put("sendUserName", getString(R.string.chatbot_name));
                userMessage.put("receiveUser", Preferences.id);
                userMessage.put("receiveUserName", Preferences.userName);
                userMessage.put("message", message);
                userMessage.put("new", false);
                userMessage.put("date", ServerValue.TIMESTAMP);

                FirebaseDatabase db = FirebaseDatabase.getInstance();
                // Mirrors sendMessage with the roles swapped. The copy written to
                // kankoku/users/robot/send/<user id> is the node receiveRef watches, and that is
                // how the reply reaches the list.
                db.getReference("kankoku/users/" + Preferences.id + "/receive/" + coid).push().setValue(userMessage);
                db.getReference("kankoku/users/" + coid + "/send/" + Preferences.id).push().setValue(userMessage);
                DatabaseReference botMessages = db.getReference("kankoku/users/" + coid + "/messages/" + Preferences.id);
                // The bot's summary is labelled with the user's name and the user's summary with
                // the bot's name, the same labelling sendMessage uses.
                userMessage.put("conversationName", Preferences.userName);
                botMessages.setValue(userMessage);
                DatabaseReference myMessages = db.getReference("kankoku/users/" + Preferences.id + "/messages/" + coid);
                userMessage.put("conversationName", getString(R.string.chatbot_name));
                myMessages.setValue(userMessage);
            }
        });
    }



    /**
     * Turns the spinner on, stops any old socket and requests a new one. init later stores the
     * result and turns the spinner off whether or not creation succeeded.
     */
    private void reInit() {
        mSwipeLayout.setRefreshing(true);
        if (socket != null) {
            socket.stop();
        }
        TaiwaSocket.createTaiwaSocket(currentLang, this);
    }

    @Override
    public void onResume() {
        // Each resume builds a fresh socket; this pairs with onPause, which stops the socket.
        reInit();
        super.onResume();
    }

    @Override
    public void onPause() {
        if (socket != null) {
            socket.stop();
        }
        super.onPause();
    }

    /**
     * The database listeners live from onCreateView to onDestroyView, so they keep updating while
     * the fragment is paused.
     */
    @Override
    public void onDestroyView() {
        if (sendRef != null && sendListener != null) {
            sendRef.removeEventListener(sendListener);
        }
        if (receiveRef != null && receiveListener != null) {
            receiveRef.removeEventListener(receiveListener);
        }
        super.onDestroyView();
    }
}
