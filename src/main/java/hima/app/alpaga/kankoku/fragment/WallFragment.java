/*
 * Shows a wall of the latest 30 messages stored under a Firebase Realtime Database path, in a list
 * or a grid, and lets the user post text or recorded voice messages to it. onCreateView wires
 * everything: it binds the views, attaches a child listener whose add and remove events feed the
 * adapter, and connects a billing client whose purchases can set the premium flag. It also builds
 * the premium and chatbot dialogs, adds an intro message from the robot, and may schedule one fake
 * message. Each text sent is both pushed to the database and forwarded to a chatbot socket, whose
 * first reply opens the chatbot popup. onDestroyView and onPause tear down the database listener,
 * the billing connection and the latest socket.
 */
package hima.app.alpaga.kankoku.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.crash.FirebaseCrash;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import hima.app.alpaga.kankoku.CategoryActivity;
import hima.app.alpaga.kankoku.ChatbotActivity;
import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.data.Message;
import hima.app.alpaga.kankoku.data.Preferences;
import hima.app.alpaga.kankoku.data.Sounds;
import hima.app.alpaga.kankoku.fake.FakeTools;
import hima.app.alpaga.kankoku.tool.Buffer;
import hima.app.alpaga.kankoku.tool.MessageRecyclerViewAdapter;
import hima.app.alpaga.kankoku.tool.Restriction;
import hima.app.alpaga.kankoku.tool.chatbot.Receiver;
import hima.app.alpaga.kankoku.tool.chatbot.TagConverter;
import hima.app.alpaga.kankoku.tool.chatbot.TaiwaSocket;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A fragment representing a list of Items.
 */
public class WallFragment extends Fragment implements PurchasesUpdatedListener {
    /**
     * Bundle key written by newInstance and read back in onCreate.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";

    /**
     * Product id for the premium purchase, matched against purchase SKUs in the startup query and
     * in onPurchasesUpdated, and requested by the billing flow.
     */
    public static final String SKU = "kankoku_deai.premium_token";

    /**
     * Static, so every instance of this fragment shares it. Chatbot timeouts and fake-message
     * delays all run on this timer's single background thread, which is why their task bodies
     * reach the UI through runOnUiThread.
     */
    private static final Timer timer = new Timer();
    private static final Random rand = new Random();

    private EditText messageEdit;

    private RecyclerView.LayoutManager mLayoutManager;
    private MessageRecyclerViewAdapter adapter;
    private DatabaseReference wallRef;
    private SwipeRefreshLayout mSwipe;
    /**
     * Socket of the most recent chatbot request, so that onPause can stop it. Each checkChatBot
     * call overwrites it in init, and an answer or a state tag sets it back to null.
     */
    private TaiwaSocket socket;
    private RecyclerView recyclerView;
    /**
     * Chatbot popup built once per view and reused: its buttons call hide() rather than dismiss(),
     * and receiveMessage fills alertTextMessage and shows it again.
     */
    private AlertDialog alertDialogBot;
    private TextView alertTextMessage;
    /**
     * Kept in a field so onDestroyView can detach it.
     */
    private ChildEventListener eventListener;
    private AlertDialog premiumDialog;
    /**
     * Built per view with this fragment as its PurchasesUpdatedListener.
     */
    private BillingClient mBillingClient;


    // voice record
    private boolean recording = false;
    /**
     * Shared by the record button and the sound dialog's cancel listener; recording is true only
     * between start() and stop().
     */
    private MediaRecorder mRecorder = null;
    /**
     * Storage path of the last stopped recording. It is reset to null when the sound dialog opens
     * and when a new take starts, and the listen and send buttons act only while it is non-empty.
     */
    private String audioURL = null;

    /**
     * Defaults to one column, can be set through the arguments, and is forced to 2 on large
     * screens in onCreateView.
     */
    private int mColumnCount = 1;

    private Button sendButton;


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them;
     * settings travel through the arguments instead.
     */
    public WallFragment() {

    }

    @SuppressWarnings("unused")
    public static WallFragment newInstance(int columnCount) {
        WallFragment fragment = new WallFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the bare constructor has no arguments and keeps one column.
        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_wall_list, container, false);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);

        sendButton = view.findViewById(R.id.wallSendButton);
        messageEdit = view.findViewById(R.id.wallTextEdit);
        mSwipe = view.findViewById(R.id.swipe);
        recyclerView = view.findViewById(R.id.recyclerView);

        // category buttons
        Button himaButton = view.findViewById(R.id.buttonHima);
        Button loveButton = view.findViewById(R.id.buttonLove);
        Button soudanButton = view.findViewById(R.id.buttonSoudan);
        Button studyButton = view.findViewById(R.id.buttonStudy);

        // All four category buttons open CategoryActivity the same way and differ only in the
        // "category" extra they pass.
        himaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CategoryActivity.class);
                intent.putExtra("category", "hima");
                getActivity().startActivity(intent);
            }
        });

        loveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CategoryActivity.class);
                intent.putExtra("category", "love");
                getActivity().startActivity(intent);
            }
        });

        soudanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CategoryActivity.class);
                intent.putExtra("category", "soudan");
                getActivity().startActivity(intent);
            }
        });

        studyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), CategoryActivity.class);
                intent.putExtra("category", "study");
                getActivity().startActivity(intent);
            }
        });

        // get database reference
        wallRef = FirebaseDatabase.getInstance().getReference("kankoku/wall/messages");

        // The instance token becomes the user id that sendMessage writes as userFireID and
        // soundPost uses to build storage paths, so it is set before any post can be made.
        Preferences.id = FirebaseInstanceId.getInstance().getToken();

        // The field is cleared before sending, and checkChatBot receives the text even when
        // sendMessage then rejects it.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = messageEdit.getText().toString();
                messageEdit.setText("");
                checkChatBot(text);
                sendMessage(text, null);
            }
        });

        // Masking screenLayout with SCREENLAYOUT_SIZE_MASK gives the size class. Large or xlarge
        // screens force two columns, overriding any argument: an xlarge tablet built with
        // newInstance(1) still gets a two-column grid.
        if (Configuration.SCREENLAYOUT_SIZE_XLARGE == (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)) {
            mColumnCount = 2;
        } else {
            if (Configuration.SCREENLAYOUT_SIZE_LARGE == (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)) {
                mColumnCount = 2;
            }
        }

        // A count of 1 or less gives a single-column list; anything higher gives a grid with that
        // many columns.
        if (mColumnCount <= 1) {
            mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);
        } else {
            mLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
            recyclerView.setLayoutManager(mLayoutManager);
        }

        adapter = new MessageRecyclerViewAdapter(getContext());
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        // Listener
        eventListener = new ChildEventListener() {

            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
                // log
                Log.i("Database", "getValue:" + dataSnapshot);

                // get informations
                String key = dataSnapshot.getKey();
                String userFireID = dataSnapshot.child("userFireID").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String message = dataSnapshot.child("message").getValue(String.class);
                // "date" holds the server timestamp in milliseconds written by sendMessage.
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));
                Boolean premium = dataSnapshot.child("premium").getValue(Boolean.class);
                if (premium == null) premium = false;

                // sound message
                if (dataSnapshot.hasChild("type")) {
                    String type = dataSnapshot.child("type").getValue(String.class);

                    if (dataSnapshot.hasChild("sound")) {
                        String sound = dataSnapshot.child("sound").getValue(String.class);
                        Message msg = new Message(key, userFireID, userName, true, message,
                                date, type, sound, premium);
                        adapter.addItemSimple(msg);
                        // Returning here keeps the plain Message below from being added a second
                        // time.
                        return;
                    }
                }

                Message msg = new Message(key, userFireID, userName, true, message, date, premium);

                adapter.addItemSimple(msg);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                // log
                Log.d("Database", "getValue:" + dataSnapshot);

                // get informations
                String key = dataSnapshot.getKey();
                String userFireID = dataSnapshot.child("userFireID").getValue(String.class);
                String userName = dataSnapshot.child("userName").getValue(String.class);
                String message = dataSnapshot.child("message").getValue(String.class);
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class)); // milisec
                Boolean premium = dataSnapshot.child("premium").getValue(Boolean.class);
                if (premium == null) premium = false;

                Message msg = new Message(key, userFireID, userName, true, message, date, premium);

                adapter.remove(msg);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String previousChildName) {
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        };

        // Read from the database
        wallRef.orderByChild("date").limitToLast(30).addChildEventListener(eventListener);

        // swipe
        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refreshing only redraws the items the adapter already holds; it does not query
                // the database again.
                adapter.notifyDataSetChanged();
                mSwipe.setRefreshing(false);
            }
        });

        mBillingClient = BillingClient.newBuilder(getActivity()).setListener(this).build();
        // Both callbacks are empty, so a failed or lost connection is not retried here.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Runs the purchase query off the UI thread. Finding the premium SKU among the in-app
        // purchases sets Preferences.isPremium and saves the profile; this path never clears the
        // flag.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                Log.e("TEST", "checkPurchases");
                Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Log.e("TEST", "checkPurchases: " + result.getResponseCode() + " " + result.toString());
                if (result != null) {
                    if (result.getPurchasesList() != null) {
                        for (Purchase purchase : result.getPurchasesList()) {
                            Log.e("TEST", "checkPurchases: " + purchase.getSku());
                            if (purchase.getSku().equals(SKU)) {
                                Preferences.isPremium = true;
                                Preferences.saveUserProfile(getActivity());
                                Log.e("TEST", "isPremium");
                            }
                        }
                    }
                }
            }
        });

        // Built once per view and shown from the premium menu item.
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.premiumTitle);
        alert.setMessage(R.string.premiumExplanation);
        alert.setPositiveButton(R.string.premiumBuy, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                BillingFlowParams flowParams = BillingFlowParams.newBuilder().setSku(SKU).setType(BillingClient.SkuType.INAPP).build();
                int responseCode = mBillingClient.launchBillingFlow(getActivity(), flowParams);
                // When the item is already owned, premium is granted at once; a completed new
                // purchase is reported through onPurchasesUpdated instead.
                if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                    Preferences.isPremium = true;
                    Preferences.saveUserProfile(getActivity());
                    Toast.makeText(getActivity(), R.string.isPremium, Toast.LENGTH_LONG).show();
                }
            }
        });
        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        premiumDialog = alert.create();

        // add a message from fake
        checkFake();

        // add message from robot for introduce app
        addRobot();

        // initiate popup
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_chatbot, view.findViewById(R.id.layout_root));

        // create an alert builder
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getContext());
        alertBuilder.setView(popupView);
        // The same dialog instance is hidden and shown again for every chatbot answer during this
        // view's life.
        alertDialogBot = alertBuilder.create();

        alertTextMessage = popupView.findViewById(R.id.alertTextMessage);
        Button noSpeakButton = popupView.findViewById(R.id.buttonNoSpeak);
        Button speakButton = popupView.findViewById(R.id.buttonSpeak);

        noSpeakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialogBot.hide();
            }
        });

        speakButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fragment may be detached while the popup is still open.
                if (getActivity() == null) return;
                alertDialogBot.hide();

                // go to chatbot
                Intent intent = new Intent(getActivity(), ChatbotActivity.class);
                getActivity().startActivity(intent);
            }
        });

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.wall_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Premium opens the purchase dialog, the vocabulary item swaps in VocFragment, and the
        // sound item opens the voice-post dialog; any other item goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menuPremium:
                premiumDialog.show();
                return true;
            case R.id.menuVoc:
                // addToBackStack lets the back button return to this wall after VocFragment
                // replaces it in the content container.
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.content, new VocFragment()).addToBackStack("voc").commit();
                return true;
            case R.id.menuSound:
                soundPost();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs the voice-post dialog. The first press of the record button starts recording to a local
     * file; the second stops it, starts an upload to Firebase Storage and sets audioURL. Listen
     * plays the local file, and send posts the message with audioURL as its embed. audioURL is set
     * as soon as the upload starts, so sending does not wait for the upload to finish.
     */
    private void soundPost() {
        final Activity activity = getActivity();
        if (activity == null) {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
            return;
        }

        // build popup
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        View popupView = activity.getLayoutInflater().inflate(R.layout.popup_soud_post, null);
        alert.setView(popupView);

        final TextView textViewTitle = popupView.findViewById(R.id.textViewTitle);
        final TextView textViewInfo = popupView.findViewById(R.id.textViewInfo);
        final EditText editText = popupView.findViewById(R.id.messageEditText);
        final Button recordButton = popupView.findViewById(R.id.recordButton);
        final Button listenButton = popupView.findViewById(R.id.buttonListen);
        final Button popupSendButton = popupView.findViewById(R.id.sendButton);

        final AlertDialog alertDialog = alert.create();
        // Called only when the dialog is cancelled (back or outside touch), not when the send
        // button dismisses it. It stops a recording still in progress before releasing the
        // recorder.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                Log.e(getClass().getSimpleName(), "onCancel");
                if (mRecorder != null) {
                    if (recording) {
                        mRecorder.stop();
                    }
                    mRecorder.release();
                }
                recording = false;
            }
        });

        // init recorder
        recording = false;
        audioURL = null;
        // The timestamp makes the file name unique per opening of the dialog. Every take within
        // one opening writes to this same file, so only the last take remains.
        final File recordFile = new File(activity.getFilesDir(), "tmp" + System.currentTimeMillis() + ".mpg4");

        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // recording decides the button's role: start a take when false, stop and upload
                // when true.
                if (!recording) {
                    // check if microphone avalible
                    if (!getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)) {
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        Log.e(getClass().getSimpleName(), "error");
                        return;
                    }

                    try {
                        mRecorder = new MediaRecorder();
                        mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
                        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                        mRecorder.setOutputFile(recordFile.getPath());
                        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

                        // 60000 ms caps a take at one minute.
                        mRecorder.setMaxDuration(60000); // maximum 1 minute

                        mRecorder.prepare();
                        recording = true;
                        // Clearing audioURL means a take in progress cannot be played or sent
                        // until it is stopped.
                        audioURL = null;
                        mRecorder.start();
                        textViewTitle.setText(R.string.voice_recording);
                        recordButton.setText(R.string.voice_stop);
                    } catch (IOException | RuntimeException e) {
                        mRecorder.release();
                        Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        Log.e(getClass().getSimpleName(), "prepare() failed");
                        recording = false;
                        // debug
                        FirebaseCrash.report(new Exception("MediaRecorder in WallFragment: " + e.getMessage()));
                    }
                } else {
                    mRecorder.stop();
                    mRecorder.release();
                    listenButton.setVisibility(View.VISIBLE);
                    recording = false;

                    // register URL
                    FirebaseStorage storage = FirebaseStorage.getInstance();
                    StorageReference storageRef = storage.getReference();

                    // The storage path is built from the user id and the current time in
                    // milliseconds, so each stopped take gets its own path.
                    audioURL = Buffer.getSoundUrl(Preferences.id, String.valueOf(System.currentTimeMillis()));

                    UploadTask uploadTask = storageRef.child(audioURL).putFile(Uri.fromFile(recordFile));
                    textViewInfo.setText(R.string.voice_recorded);

                    // The upload callbacks only show toasts, and they check getContext() because
                    // the fragment may be detached by the time the upload ends.
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                            if (getContext() != null) Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                        }
                    }).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                        @Override
                        public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                            // Handle successful uploads on complete ..
                            if (getContext() != null) Toast.makeText(getContext(), R.string.send_voice, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });

        listenButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the local file, not the uploaded copy, and only after a stopped take has
                // set audioURL.
                if (audioURL != null && !audioURL.isEmpty()) {
                    MediaPlayer player = MediaPlayer.create(getActivity(), Uri.fromFile(recordFile));
                    if (player != null) {
                        player.setOnCompletionListener(Sounds.release);
                        player.setVolume(100, 100);
                        player.start();
                    }
                }
            }
        });

        popupSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String text = editText.getText().toString();
                // Sending needs a stopped take; the text still goes through sendMessage's checks.
                // The dialog is dismissed whether or not sendMessage accepts the post.
                if (audioURL != null && !audioURL.isEmpty()) {
                    sendMessage(text, audioURL);
                    alertDialog.dismiss();
                } else {
                    Toast.makeText(getContext(), R.string.error, Toast.LENGTH_LONG).show();
                }
            }
        });

        alertDialog.show();

    }

    /**
     * Posts only text of at least 2 characters that also passes both Restriction checks; each
     * failure shows its own toast and returns false. For example, "a" or null shows the generic
     * error and writes nothing. The return value is not used by either caller.
     */
    private boolean sendMessage(String text, String embedUrl) {
        // check text
        if (text != null && text.length() >= 2) {
            if (!Restriction.isAccepted(text)) {
                Toast.makeText(getContext(), R.string.restrictionError, Toast.LENGTH_SHORT).show();
                return false;
            }
            // check date
            if (!Restriction.checkDate()) {
                Toast.makeText(getContext(), R.string.dateError, Toast.LENGTH_SHORT).show();
                return false;
            }
            // IF OK
            Map<String, Object> values = new HashMap<>();
            values.put("userFireID", Preferences.id);
            values.put("userName", Preferences.userName);
            values.put("userPlace", Preferences.userPlace);
            values.put("userAge", Preferences.userAge);
            values.put("sex", Preferences.userSex);
            values.put("message", text);
            // "premium" is written only when true; readers treat a missing value as false.
            if (Preferences.isPremium) values.put("premium", true);

            // sound
            if (embedUrl != null) {
                values.put("type", "sound");
                values.put("sound", embedUrl);
            } else {
                values.put("type", "text");
            }
            values.put("lang", Locale.getDefault().getLanguage());
            // The server replaces TIMESTAMP with its own time in milliseconds, which is what the
            // listener orders by and turns into a Date.
            values.put("date", ServerValue.TIMESTAMP);
            // push() creates a child with a unique, time-ordered key. The write's outcome is not
            // observed; the new post reaches the list through onChildAdded like any other.
            wallRef.push().setValue(values);
            return true;
        } else {
            Toast.makeText(getContext(), R.string.error, Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    private void addRobot() {
        adapter.getItems();
        // Adds the app's intro message under the fixed key "ROBOTPUB", with a date from
        // FakeTools.getRandomDate(24).
        adapter.addItemAnimated(new Message("ROBOTPUB", "robot", getString(R.string.chatbot_name), true, getString(R.string.chatbot_message), FakeTools.getRandomDate(24)));
    }

    /**
     * Sends the posted text to a chatbot over a new TaiwaSocket and shows the first readable reply
     * in the chatbot popup. A one-element array serves as the holder because the anonymous classes
     * can only capture final locals, while the socket is known only later, in init.
     */
    private void checkChatBot(final String message) {
        // this post's own socket: the timer and the answer stop it, not the socket of a later post
        final TaiwaSocket[] own = new TaiwaSocket[1];

        // set timer
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (own[0] != null) own[0].stop();
            }
        }, 5000);

        // create socket
        TaiwaSocket.createTaiwaSocket(getString(R.string.default_lang), new Receiver() {
            @Override
            public void init(TaiwaSocket sock) {
                // A null socket means no connection was made, so nothing is sent and the timeout
                // task finds nothing to stop.
                if (sock == null) return;
                // Storing in both places lets the timeout and the answer stop this post's socket,
                // while onPause can stop the latest one.
                socket = own[0] = sock;
                sock.sendAsync(message);
                sock.readAsync();
            }

            @Override
            public void receiveData(String data) {

            }

            @Override
            public void receiveMessage(String data) {
                if (data == null || data.isEmpty()) return;

                // This state tag means there is no answer to wait for, so the socket is closed at
                // once without showing the popup.
                if (data.equals("<state:vide>")) {
                    own[0].stop();
                    socket = null;
                    return;
                }

                // convert only if it's a message
                final String messageData = TagConverter.convertToText(data);
                // A null result means the data is not a displayable message; the socket keeps
                // reading until a message arrives or the timeout fires.
                if (messageData == null) return;

                // Only the first readable answer is shown; the socket is closed right after it.
                own[0].stop();
                socket = null;

                // show popup
                final Activity activity = getActivity();
                if (activity == null) return;
                // The popup is shown through runOnUiThread, which runs the task directly on the UI
                // thread or posts it there from any other thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        alertTextMessage.setText(messageData);
                        alertDialogBot.show();
                    }
                });
            }
        });
    }

    /**
     * nextDouble() returns a value in [0, 1), so the early return fires for values below 0.6 and a
     * fake message is considered about 40% of the time.
     */
    private void checkFake() {
        double fake = rand.nextDouble();
        if (fake < 0.6) return;

        List<Message> msgList = adapter.getItems();
        // if no messages or last time is too old
        if (!msgList.isEmpty()) {
            Date now = new Date();
            // 6 * 3600 * 1000 = 21,600,000 ms, i.e. six hours. For example, a first item posted 2
            // hours ago gives 2 h + 6 h, which is still later than now, so no fake message is
            // added.
            if (msgList.get(0).getDate().getTime() + 6 * 3600 * 1000 > now.getTime()) return;
        }

        TimerTask fakeTimer = new TimerTask() {
            public void run() {
                // The task runs on the timer thread two seconds later, when the fragment may
                // already be detached.
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        adapter.addItemAnimated(FakeTools.getFakeMessage());
                    }
                });
            }
        };

        // The 2000 ms delay adds the fake message after the view has been shown.
        timer.schedule(fakeTimer, 2000);
    }

    // What onCreateView starts goes with the view, as each new view starts its own.
    @Override
    public void onDestroyView() {
        if (wallRef != null && eventListener != null)
            wallRef.removeEventListener(eventListener);
        // A re-created view builds and connects a new client in onCreateView, so the connection of
        // this one is closed here.
        if (mBillingClient != null) mBillingClient.endConnection();
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        // Only the socket of the latest chatbot request is stopped here; earlier ones close
        // through their own timeouts or answers.
        if (socket != null) socket.stop();
        super.onPause();
    }

    @Override
    public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
        if (responseCode == BillingClient.BillingResponse.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                if (purchase.getSku().equals(SKU)) {
                    Preferences.isPremium = true;
                    Preferences.saveUserProfile(getActivity());
                }
            }
        }
    }
}
