/*
 * Hosts four tabs (wall, messages, profile and question) as fragments swapped into R.id.content by
 * a bottom navigation bar. onCreate first loads the stored profile into the static Preferences
 * fields and picks two columns on extra-large screens. It then shows the wall, opens
 * MessageActivity when launched with a "user" extra, and shows the profile tab with a first-time
 * dialog when no profile is saved. Each fragment is created on first use and reused on later tab
 * changes. onTrimMemory clears the Buffer cache on every listed trim level.
 */
package hima.app.alpaga.kankoku;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import hima.app.alpaga.kankoku.data.Preferences;
import hima.app.alpaga.kankoku.fragment.MessagesFragment;
import hima.app.alpaga.kankoku.fragment.ProfileEditFragment;
import hima.app.alpaga.kankoku.fragment.QuestionFragment;
import hima.app.alpaga.kankoku.fragment.WallFragment;
import hima.app.alpaga.kankoku.tool.Buffer;

/**
 * Main Activity to get four tabs: Messages, Wall, Profile, Question
 */
public class MainActivity extends AppCompatActivity {

    //new instances
    private WallFragment wallFragment = null;
    /**
     * Cached per activity instance: each field stays null until its tab is first shown, and the
     * same fragment is then re-inserted on every switch.
     */
    private MessagesFragment messagesFragment = null;
    private QuestionFragment questionFragment = null;
    private ProfileEditFragment profileEditFragment = null;
    //number of columns
    private int mColumnCount = 1;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //check and create if needed the user info
        getUserPreference();

        //change main title
        setTitle(R.string.app_name);

        //get navigation bar
        BottomNavigationView navigation = findViewById(R.id.navigation);

        //detect if it is a tablette
        if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            mColumnCount = 2;

        //manage tabs
        if (wallFragment == null)
            wallFragment = WallFragment.newInstance(mColumnCount);
        // Not added to the back stack, so the wall is the base screen: back from the wall closes
        // the activity, while back from a later tab steps through the replaced fragments.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, wallFragment).commit();
        //show wall tab
        navigation.setSelectedItemId(R.id.navigation_wall);

        //extract the readBundle
        Bundle readBundle = getIntent().getExtras();
        // getExtras returns null when the intent has no extras, so this check guards the lookups
        // below.
        if (readBundle != null) {
            Log.i("Bundle", readBundle.toString());
            // Only a non-null "user" value starts a discussion; the whole bundle, "userName"
            // included, is forwarded so MessageActivity gets the same keys, and MainActivity
            // continues its own setup below.
            if (readBundle.containsKey("user") && readBundle.getString("user") != null) {
                Log.i("Bundle", "user: " + readBundle.getString("user") + ", userName: " + readBundle.getString("userName"));
                //start a discussion
                Intent intent = new Intent(this, MessageActivity.class);
                intent.putExtras(readBundle);
                startActivity(intent);
            }
        }

        //Force the profile
        if (!Preferences.hasProfile) {
            // Reached when loadUserProfile found HASPROFILE false or absent; creating the fragment
            // here means the profile tab later reuses this same instance.
            if (profileEditFragment == null) {
                profileEditFragment = new ProfileEditFragment();
            }
            // Added to the back stack, so back from the forced profile returns to the wall placed
            // above it.
            getSupportFragmentManager().beginTransaction().replace(R.id.content, profileEditFragment).addToBackStack(null).commit();
            navigation.setSelectedItemId(R.id.navigation_profile);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.first_time);
            dialog.setMessage(R.string.first_time_exp);
            dialog.create().show();
        }

        // Set last, so that the selections above only mark the tab shown and add no back stack
        // entry of their own.
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
    }


    //tabs detection
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Returning true lets the bar mark the chosen item, and an id not listed returns false
            // so no item is selected; every switch adds a back stack entry, so back walks through
            // earlier tabs in order.
            switch (item.getItemId()) {
                case R.id.navigation_wall:
                    if (wallFragment == null)
                        wallFragment = WallFragment.newInstance(mColumnCount);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, wallFragment).addToBackStack(null).commit();
                    return true;
                case R.id.navigation_messages:
                    if (messagesFragment == null)
                        messagesFragment = MessagesFragment.newInstance(mColumnCount);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, messagesFragment).addToBackStack(null).commit();
                    return true;
                case R.id.navigation_profile:
                    if (profileEditFragment == null) {
                        profileEditFragment = new ProfileEditFragment();
                    }
                    //load profile
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, profileEditFragment).addToBackStack(null).commit();
                    return true;
                case R.id.navigation_question:
                    if (questionFragment == null)
                        questionFragment = QuestionFragment.newInstance(mColumnCount);
                    getSupportFragmentManager().beginTransaction().replace(R.id.content, questionFragment).addToBackStack(null).commit();
                    return true;
            }
            return false;
        }
    };

    //try to get the registration Id so you can receive notification from Firebase
    private void getUserPreference() {
        // These are MainActivity's private preferences, the same file that loadUserProfile(this)
        // reads, so both see the same keys.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        //load userProfile
        Preferences.loadUserProfile(this);
        //check if profile exist
        if (preferences.contains(Preferences.USERID)) {
            // Sets the id from the stored value even when loadUserProfile returned early because
            // HASPROFILE was false and skipped reading USERID.
            Preferences.id = preferences.getString(Preferences.USERID, null);
        } else {
            //create new token
            try {
                //save to preferences
                SharedPreferences.Editor editor = preferences.edit();
                // First launch: the instance token is stored under USERID; only the file is
                // written here, and the static Preferences.id is read from it on a later launch
                // through the branch above.
                editor.putString(Preferences.USERID, FirebaseInstanceId.getInstance().getToken());
                editor.apply();
            } catch (Exception e) {
                // Any failure while getting or storing the token is shown as a long toast and no
                // USERID is saved, so the next launch takes this branch again.
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    //on trim memory
    @Override
    public void onTrimMemory(int level) {
        Log.i("MEMORY", "MainActivity onTrimMemory: " + level);
        // All listed levels clear the same Buffer, and the cases differ only in their log label;
        // levels not listed are logged once above and go straight to super.
        switch (level) {
            case TRIM_MEMORY_RUNNING_MODERATE:
            case TRIM_MEMORY_UI_HIDDEN:
                Log.i("MEMORY", "MainActivity onTrimMemory: TRIM_MEMORY_RUNNING_MODERATE");
                Buffer.clearBuffer();
                break;
            case TRIM_MEMORY_RUNNING_LOW:
            case TRIM_MEMORY_RUNNING_CRITICAL:
                Log.i("MEMORY", "MainActivity onTrimMemory: TRIM_MEMORY_RUNNING_CRITICAL");
                Buffer.clearBuffer();
                break;
            case TRIM_MEMORY_BACKGROUND:
            case TRIM_MEMORY_MODERATE:
                Log.i("MEMORY", "MainActivity onTrimMemory: TRIM_MEMORY_MODERATE");
                Buffer.clearBuffer();
                break;
            case TRIM_MEMORY_COMPLETE:
                Log.i("MEMORY", "MainActivity onTrimMemory: TRIM_MEMORY_COMPLETE");
                Buffer.clearBuffer();
                break;
        }
        super.onTrimMemory(level);
    }

}
