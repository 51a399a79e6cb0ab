/*
 * Hosts ChatbotFragment as the whole content of the screen.
 */
package hima.app.alpaga.kankoku;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import hima.app.alpaga.kankoku.fragment.ChatbotFragment;

/**
 * Activity showing the conversation with the chatbot
 */
public class ChatbotActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Skipped when the activity is restored, because the fragment manager already brings back
        // the existing fragment and replacing it would lose its state.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ChatbotFragment()).commit();
    }
}
