/*
 * Shows a wall of questions, each with proposed answers, and lets the user post a new one. The
 * form has one question field and a growing list of answer fields; the send handler collects and
 * resets them, then passes the text to sendMessage. sendMessage validates the text with
 * Restriction and pushes a map to kankoku/wall/questions, stamped with the server time. A
 * ChildEventListener on the 30 newest entries, ordered by date, adds and removes Question items in
 * a MessageRecyclerViewAdapter. The list uses a two-column grid on large and xlarge screens.
 */
package hima.app.alpaga.kankoku.fragment;

import android.app.AlertDialog;
import android.content.res.Configuration;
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.GenericTypeIndicator;
import com.google.firebase.database.ServerValue;
import com.google.firebase.iid.FirebaseInstanceId;

import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.data.Preferences;
import hima.app.alpaga.kankoku.data.Question;
import hima.app.alpaga.kankoku.tool.MessageRecyclerViewAdapter;
import hima.app.alpaga.kankoku.tool.Restriction;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;

public class QuestionFragment extends Fragment {

    /**
     * The bundle key read in onCreate and set by newInstance.
     */
    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * One column selects a LinearLayoutManager. A value above one selects a grid, unless the
     * screen size check in onCreateView overrides it.
     */
    private int mColumnCount = 1;
    /**
     * Every answer field goes into this list, including the one from the layout. The send handler
     * reads and clears them, then empties this list.
     */
    private List<EditText> textEditList = new ArrayList<>();
    private final static Timer timer = new Timer();
    private EditText questionEdit;
    private EditText responseEdit;
    private ImageButton addResponsesButton;
    private Button sendButton;
    private LinearLayout responsesLayout;
    private SwipeRefreshLayout mSwipe;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager mLayoutManager;
    private MessageRecyclerViewAdapter adapter;
    private ChildEventListener eventListener;

    private DatabaseReference wallQuestionRef;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public QuestionFragment() {
    }

    @SuppressWarnings("unused")
    public static QuestionFragment newInstance(int columnCount) {
        QuestionFragment fragment = new QuestionFragment();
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
        View rootView = inflater.inflate(R.layout.fragment_question_list, container, false);

        setHasOptionsMenu(true);

        sendButton = rootView.findViewById(R.id.wallSendButton);
        addResponsesButton = rootView.findViewById(R.id.addResponseButton);
        responsesLayout = rootView.findViewById(R.id.responseLayout);
        questionEdit = rootView.findViewById(R.id.questionTextEdit);
        responseEdit = rootView.findViewById(R.id.responseTextEdit);
        // The answer field from the layout is the first entry.
        textEditList.add(responseEdit);
        mSwipe = rootView.findViewById(R.id.swipe);
        recyclerView = rootView.findViewById(R.id.recyclerView);

        FirebaseDatabase database = FirebaseDatabase.getInstance();
        wallQuestionRef = database.getReference("kankoku/wall/questions");

        // Stored globally, and later written as "userFireID" with each posted question.
        Preferences.id = FirebaseInstanceId.getInstance().getToken();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String question = questionEdit.getText().toString();
                questionEdit.setText("");

                List<String> responses = new ArrayList<>();
                // Each field is removed from responsesLayout and cleared, and only non-empty text
                // is kept. For example, fields "Yes", "" and "No" give ["Yes", "No"].
                for(EditText editText: textEditList){
                    String textString = editText.getText().toString();
                    responsesLayout.removeView(editText);
                    editText.setText("");
                    if(textString != null && !textString.isEmpty()) {
                        responses.add(textString);
                    }
                }
                // The list must be cleared before callOnClick. The click adds one fresh empty
                // field to both the layout and the list, so the form restarts with a single answer
                // field.
                textEditList.clear();
                addResponsesButton.callOnClick();

                // The form has already been reset whatever sendMessage returns, and its boolean
                // result is not used here.
                sendMessage(question, responses);
            }
        });

        addResponsesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Each click adds one single-line field, built with the activity's context.
                EditText edit = new EditText(getActivity());
                edit.setHint(R.string.response_waited);
                edit.setSingleLine();

                responsesLayout.addView(edit);
                textEditList.add(edit);

            }
        });

        // The mask keeps only the screen size bits. Large and xlarge force two columns, replacing
        // the argument value. For example, an argument of 3 gives a three-column grid on a normal
        // screen and two columns on a large one.
        int displaySize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (displaySize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            mColumnCount = 2;

        } else if (displaySize == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            mColumnCount = 2;
        }

        // Set the adapter
        if(mColumnCount <= 1) {
            mLayoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(mLayoutManager);
        }else{
            mLayoutManager = new GridLayoutManager(getContext(), mColumnCount);
            recyclerView.setLayoutManager(mLayoutManager);

        }

        adapter = new MessageRecyclerViewAdapter(getContext());

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);

        eventListener = new ChildEventListener() {
            @Override
            public void onChildAdded(@NonNull DataSnapshot dataSnapshot, String s) {
                // Each child is read field by field. The answer list needs a GenericTypeIndicator
                // because its element type is generic. "date" holds the server-resolved time in
                // milliseconds.
                Log.i("Database", "getValue:"+dataSnapshot);
                String key = dataSnapshot.getKey();
                String user = dataSnapshot.child("userFireID").getValue(String.class);
                String username = dataSnapshot.child("userName").getValue(String.class);
                String question = dataSnapshot.child("question").getValue(String.class);
                GenericTypeIndicator<List<String>> t = new GenericTypeIndicator<List<String>>() {};
                List<String> responses = dataSnapshot.child("responses").getValue(t);
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));

                Question mess = new Question(key,user, username, question, responses, date);
                adapter.addItemSimple(mess);
            }

            @Override
            public void onChildChanged(@NonNull DataSnapshot dataSnapshot, String s) {
            }

            // Builds the same kind of Question as onChildAdded, with the removed snapshot's key,
            // and passes it to adapter.remove.
            @Override
            public void onChildRemoved(@NonNull DataSnapshot dataSnapshot) {
                Log.d("Database", "getValue:"+dataSnapshot);
                String key = dataSnapshot.getKey();
                String user = dataSnapshot.child("userFireID").getValue(String.class);
                String username = dataSnapshot.child("userName").getValue(String.class);
                String question = dataSnapshot.child("question").getValue(String.class);
                GenericTypeIndicator<List<String>> t = new GenericTypeIndicator<List<String>>() {};
                List<String> responses = dataSnapshot.child("responses").getValue(t);
                Date date = new Date(dataSnapshot.child("date").getValue(Long.class));

                Question mess = new Question(key,user, username, question, responses, date);
                adapter.remove(mess);
            }

            @Override
            public void onChildMoved(@NonNull DataSnapshot dataSnapshot, String s) {

            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {

            }
        };

        // Only the last 30 children by "date" are delivered. When a newer question is pushed, the
        // query window shifts and the oldest child is reported through onChildRemoved.
        wallQuestionRef.orderByChild("date").limitToLast(30).addChildEventListener(eventListener);


        mSwipe.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh only rebinds the items the adapter already holds; it does not query
                // the database again.
                adapter.notifyDataSetChanged();
                mSwipe.setRefreshing(false);
            }
        });



        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.question_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuHelp:
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(R.string.question);
                alert.setMessage(R.string.question_explanation);
                alert.create().show();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Checks run in this order: the question has at least two characters, there is at least one
     * answer, Restriction accepts the question, Restriction.checkDate passes, every answer is
     * accepted, and at least one answer is non-empty. The first failure shows its toast and
     * returns false. For example, "H" fails the length check, while "Hi" passes it.
     */
    private boolean sendMessage(String question, List<String> responses){
        if(question == null || question.length() < 2 || responses == null || responses.isEmpty()) {
            Toast.makeText(getContext(), R.string.error,
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        if(!Restriction.isAccepted(question)){
            Toast.makeText(getContext(), R.string.restrictionError,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        if(!Restriction.checkDate()){
            Toast.makeText(getContext(), R.string.dateError,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        boolean empty = true;
        for(String response: responses){
            if(!response.isEmpty()){
                empty = false;
            }
            if(!Restriction.isAccepted(response)){
                Toast.makeText(getContext(), R.string.restrictionError,
                        Toast.LENGTH_SHORT).show();
                return false;
            }

        }
        if(empty) {
            Toast.makeText(getContext(), R.string.error,
                    Toast.LENGTH_SHORT).show();
            return false;
        }

        Map<String, Object> content = new HashMap<>();
        content.put("userFireID", Preferences.id);
        content.put("userName", Preferences.userName);
        content.put("userPlace", Preferences.userPlace);
        content.put("userAge", Preferences.userAge);
        content.put("sex", Preferences.userSex);
        content.put("question", question);
        content.put("responses", responses);
        // The device's language code, such as "en", is stored with each question.
        content.put("lang", Locale.getDefault().getLanguage());

        // This placeholder is replaced by the server's time on write, and onChildAdded reads it
        // back as a Long.
        content.put("date", ServerValue.TIMESTAMP);

        // push() creates a new child key, and that key becomes the Question key when onChildAdded
        // delivers the entry.
        wallQuestionRef.push().setValue(content);
        return true;

    }

    // The listener goes with the view, as onCreateView adds a new one each time it runs.
    @Override
    public void onDestroyView(){
        if(wallQuestionRef != null && eventListener != null) {
        wallQuestionRef.removeEventListener(eventListener);
    }

        super.onDestroyView();
    }


}
