package hima.app.alpaga.kankoku;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import hima.app.alpaga.kankoku.fragment.ProfileFragment;

/**
 * Activity showing a user's profile, opened with the extras "user" and "userName" that ProfileFragment reads
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new ProfileFragment()).commit();
    }
}
