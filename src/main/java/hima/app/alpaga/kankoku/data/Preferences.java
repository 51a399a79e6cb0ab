package hima.app.alpaga.kankoku.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import hima.app.alpaga.kankoku.R;

/**
 * Static class to save the user information
 */
public class Preferences {

    /**
     * Root segment of every database path, as in "kankoku/wall/subjects/<category>".
     */
    public static final String APPBASENAME = "kankoku";

    /**
     * Key names in the activity's private preferences. Renaming one loses the values already
     * stored under it.
     */
    public static final String USERID = "USERID";
    public static final String USERNAME = "USERNAME";
    public static final String USEROUTID = "USEROUTID";
    public static final String USERSEX = "USERSEX";
    public static final String USERAGE = "USERAGE";
    public static final String USERPLACE = "USERPLACE";
    public static final String USERTEXT = "USERTEXT";

    public static final String HASPROFILE = "HASPROFILE";
    public static final String PREMIUMBOOL = "PREMIUMBOOL";

    //waiting notifications id
    public static int notificationID = 10;

    //User information, take it from SharedPreferences, simple profile!
    //user id
    public static String id = null;
    //user name
    public static String userName = "(*_*)";
    //user id passed to user
    public static String userID = "";
    //user sex
    public static String userSex = "1";
    //user age
    public static String userAge = "20";
    //user place
    public static String userPlace = "";
    //user text
    public static String userText = "";
    //has profile
    public static boolean hasProfile = false;
    //has premium
    public static boolean isPremium = false;

    //reload user profile from device shared preferences
    public static void loadUserProfile(Activity mainActivity) {
        //load userProfile
        SharedPreferences preferences = mainActivity.getPreferences(Context.MODE_PRIVATE);

        //check premium
        if (preferences.contains(Preferences.PREMIUMBOOL)) {
            // When a key is absent, the field keeps its default above.
            Preferences.isPremium = preferences.getBoolean(PREMIUMBOOL, false);
        }

        //check profile
        if (preferences.contains(Preferences.HASPROFILE)) {
            Preferences.hasProfile = preferences.getBoolean(Preferences.HASPROFILE, false);
            // A stored false stops loading here, so the remaining fields keep their defaults. A
            // missing key lets loading continue.
            if (!Preferences.hasProfile)
                return;
        }
        //id
        if (preferences.contains(Preferences.USERID)) {
            Preferences.id = preferences.getString(Preferences.USERID, null);
        }
        //user name
        if (preferences.contains(Preferences.USERNAME)) {
            Preferences.userName = preferences.getString(Preferences.USERNAME, mainActivity.getString(R.string.defaultName));
        }
        //user id
        if (preferences.contains(Preferences.USEROUTID)) {
            Preferences.userID = preferences.getString(Preferences.USEROUTID, null);
        }
        //user sex
        if (preferences.contains(Preferences.USERSEX)) {
            Preferences.userSex = preferences.getString(Preferences.USERSEX, null);
        }
        //user age
        if (preferences.contains(Preferences.USERAGE)) {
            Preferences.userAge = preferences.getString(Preferences.USERAGE, null);
        }
        //user place
        if (preferences.contains(Preferences.USERPLACE)) {
            Preferences.userPlace = preferences.getString(Preferences.USERPLACE, null);
        }
        //user text
        if (preferences.contains(Preferences.USERTEXT)) {
            Preferences.userText = preferences.getString(Preferences.USERTEXT, null);
        }

    }

    //set user profile
    public static void setProfile(Profile profile) {
            // Only updates memory. Neither hasProfile nor the stored values change until
            // saveUserProfile runs.
            Preferences.id = profile.getId();
            Preferences.userID = profile.getProfileID();
            Preferences.userName = profile.getName();
            Preferences.userSex = profile.getSex();
            Preferences.userAge = profile.getAge();
            Preferences.userPlace = profile.getPlace();
            Preferences.userText = profile.getProfile();
    }


    //save user profile
    public static void saveUserProfile(Activity mainActivity) {
        // With no activity, nothing is saved and hasProfile stays as it was.
        if (mainActivity == null)
            return;
        //load userProfile
        SharedPreferences preferences = mainActivity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        //firebase token
        editor.putString(Preferences.USERID, Preferences.id);
        //user name
        editor.putString(Preferences.USERNAME, Preferences.userName);
        //user id
        editor.putString(Preferences.USEROUTID, Preferences.userID);
        //user sex
        editor.putString(Preferences.USERSEX, Preferences.userSex);
        //user age
        editor.putString(Preferences.USERAGE, Preferences.userAge);
        //user Place
        editor.putString(Preferences.USERPLACE, Preferences.userPlace);
        //user text
        editor.putString(Preferences.USERTEXT, Preferences.userText);
        //profile done!
        Preferences.hasProfile = true;
        // Any save marks the profile as done, both in memory and on disk.
        editor.putBoolean(Preferences.HASPROFILE, Preferences.hasProfile);
        //profile premium
        editor.putBoolean(Preferences.PREMIUMBOOL, Preferences.isPremium);
        //save profile
        editor.apply();

    }

    //get the current user profile
    public static Profile getProfile() {
        // Argument order follows the Profile constructor: id, name, profileID, sex, age, place,
        // text.
        return new Profile(id, userName, userID, userSex, userAge, userPlace, userText);
    }

}
