package hima.app.alpaga.kankoku;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import hima.app.alpaga.kankoku.fragment.MessageFragment;

/**
 * Activity showing a conversation, opened with the extras "user" and "userName" (and "question_response") that MessageFragment reads
 */
public class MessageActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new MessageFragment()).commit();
    }
}
