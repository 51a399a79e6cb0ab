/*
 * Robolectric tests drive ProfileActivity and the profile editor in MainActivity through their
 * views. They check the results in the kankoku/ database paths, in storage, in toasts, in shared
 * preferences and in the intents the app starts. Each test seeds data with write or a storage
 * upload before opening a screen, so the data is already there when the screen loads. Clicks that
 * start further work are followed by idle() before the assertions. Where a value arrives later,
 * such as a downloaded bitmap, waitFor polls for it instead.
 */
package hima.app.alpaga.kankoku;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import hima.app.alpaga.kankoku.data.Preferences;
import hima.app.alpaga.kankoku.data.Profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTest {

    /**
     * Returns a view's current text as a String. The cast means the id must name a TextView or a
     * subclass such as EditText, or a ClassCastException fails the test.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Triggers a pull-to-refresh without a touch gesture. It reads SwipeRefreshLayout's private
     * mListener field by reflection, calls onRefresh on it directly, then lets pending work
     * settle. If no listener was ever set, the cast yields null and onRefresh throws a
     * NullPointerException.
     */
    private static void swipe(Activity activity) throws Exception {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        ((SwipeRefreshLayout.OnRefreshListener) field(SwipeRefreshLayout.class, "mListener").get(swipe)).onRefresh();
        idle();
    }

    /**
     * Launches the app, then opens ProfileActivity for the given user id with an upper-cased
     * display name; for example "bob" gives userName "BOB". A null user would throw in
     * toUpperCase, so the case with no user has to build its intent directly.
     */
    private Activity profileOf(String user) {
        launch(true);
        return open(new Intent(app, ProfileActivity.class).putExtra("user", user).putExtra("userName", user.toUpperCase()));
    }

    @Test
    public void anotherUsersProfileShowsWithImagesAndLeadsToTheConversation() throws Exception {
        // Profile fields are positional here. The checks below show that the fourth argument "0"
        // is shown as the male label sexM and the fifth as the age.
        write("kankoku/profiles/bob", new Profile("bob", "Bob", "bob123", "0", "30", "大阪府", "韓国が好き"));
        // Uploads an 8x8 PNG as bob's first image so the profile's first image button has
        // something to download. The width 8 is what the later checks look for.
        FirebaseStorage.getInstance().getReference().child("kankoku/users/bob/image-1.jpg").putBytes(Images.png(8, 8));
        Activity activity = profileOf("bob");

        assertEquals("Bob", text(activity, R.id.profilName));
        assertEquals("bob123", text(activity, R.id.profilIDDisplay));
        assertEquals(app.getString(R.string.sexM), text(activity, R.id.profilSex));
        assertEquals("30", text(activity, R.id.profilAge));
        assertEquals("大阪府", text(activity, R.id.profilPlace));
        assertEquals("韓国が好き", text(activity, R.id.profilProfil));
        ImageButton image = activity.findViewById(R.id.profilImage1);
        // The image loads later, so the test polls until the button's drawable is a bitmap 8
        // pixels wide rather than asserting at once.
        waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 8);

        image.performClick();
        idle();
        // Clicking the image opens an alert dialog whose fullimage view shows the same 8-pixel
        // bitmap.
        ImageView full = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.fullimage);
        assertEquals(8, ((BitmapDrawable) full.getDrawable()).getBitmap().getWidth());
        // Two refreshes in a row must still leave a single listener on bob's profile path, so a
        // refresh must not stack a new listener on top of the old one.
        swipe(activity);
        swipe(activity);
        assertEquals(1, listeners("kankoku/profiles/bob"));

        activity.findViewById(R.id.profilSendButton).performClick();
        Intent conversation = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), conversation.getComponent().getClassName());
        assertEquals("bob", conversation.getStringExtra("user"));
    }

    @Test
    public void theChatbotsProfileLeadsToTheChatbotAndOneWithoutItsUserToAConversation() {
        // The id "robot" sends the button to ChatbotActivity instead of a conversation.
        Activity activity = profileOf("robot");
        activity.findViewById(R.id.profilSendButton).performClick();
        assertEquals(ChatbotActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A null user, which profileOf cannot build because of toUpperCase, still leads to
        // MessageActivity.
        Activity unknown = open(new Intent(app, ProfileActivity.class).putExtra("user", (String) null).putExtra("userName", "?"));
        unknown.findViewById(R.id.profilSendButton).performClick();
        assertEquals(MessageActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void usersAreBlockedUnblockedAndReported() {
        Activity activity = profileOf("bob");

        // The same menu item toggles. The first click writes true under kankoku/block/ME/bob and
        // shows block_did; the second writes false and shows deblock_did.
        shadowOf(activity).clickMenuItem(R.id.menuBlock);
        idle();
        assertEquals(app.getString(R.string.block_did), ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.TRUE, read("kankoku/block/" + ME + "/bob").getValue(Boolean.class));
        shadowOf(activity).clickMenuItem(R.id.menuBlock);
        idle();
        assertEquals(app.getString(R.string.deblock_did), ShadowToast.getTextOfLatestToast());
        assertEquals(Boolean.FALSE, read("kankoku/block/" + ME + "/bob").getValue(Boolean.class));

        // Reporting writes true under the signal path for the pair ME and bob.
        shadowOf(activity).clickMenuItem(R.id.menuSignal);
        assertEquals(Boolean.TRUE, read("kankoku/signal/" + ME + "/bob").getValue(Boolean.class));
    }

    /**
     * Types a name, an age and a fixed self-introduction into the editor and presses send. Callers
     * read the latest toast to learn whether the profile passed the checks.
     */
    private static void fill(Activity activity, String name, String age) {
        ((EditText) activity.findViewById(R.id.profilEditName)).setText(name);
        ((EditText) activity.findViewById(R.id.profilEditAge)).setText(age);
        ((EditText) activity.findViewById(R.id.profilEditProfil)).setText("よろしく");
        activity.findViewById(R.id.profilSendButton).performClick();
        idle();
    }

    @Test
    public void theProfileEditorSavesWhatPassesItsChecks() {
        // launch(false) shows an alert dialog that must be dismissed before the editor can be
        // used. At this point no profile or HASPROFILE flag exists yet.
        MainActivity activity = launch(false);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Three rejected cases each give restrictionError: age 17, an empty name, and a name the
        // content check refuses. None of them writes the profile or sets HASPROFILE.
        fill(activity, "Yui", "17");
        assertEquals(app.getString(R.string.restrictionError), ShadowToast.getTextOfLatestToast());
        fill(activity, "", "20");
        assertEquals(app.getString(R.string.restrictionError), ShadowToast.getTextOfLatestToast());
        fill(activity, "エッチ", "20");
        assertEquals(app.getString(R.string.restrictionError), ShadowToast.getTextOfLatestToast());
        assertFalse(read("kankoku/profiles/" + ME).exists());
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE).getBoolean(Preferences.HASPROFILE, false));

        // An empty age is accepted, unlike 17. Saving stores 北海道 as the place, although the test
        // never chose one, and stores the name under USERNAME.
        fill(activity, "Yui", "");
        assertEquals(app.getString(R.string.profileSave), ShadowToast.getTextOfLatestToast());
        Profile saved = read("kankoku/profiles/" + ME).getValue(Profile.class);
        assertEquals("Yui", saved.getName());
        assertEquals("よろしく", saved.getProfile());
        assertEquals("北海道", saved.getPlace());
        assertEquals("Yui", activity.getPreferences(Context.MODE_PRIVATE).getString(Preferences.USERNAME, null));
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE).getBoolean(Preferences.HASPROFILE, false));
        // Opening the user's own profile afterwards shows the name just saved.
        Activity profile = open(new Intent(app, ProfileActivity.class).putExtra("user", ME).putExtra("userName", "Yui"));
        assertEquals("Yui", text(profile, R.id.profilName));
    }

    @Test
    public void aSwipeReloadsTheStoredProfile() throws Exception {
        MainActivity activity = launch(true);
        activity.findViewById(R.id.navigation_profile).performClick();
        idle();
        // With the stored profile loaded, the editor on the profile tab starts with the name Mika.
        assertEquals("Mika", text(activity, R.id.profilEditName));

        // Overwriting the stored profile and swiping reloads it: the name field and the static
        // Preferences.userPlace both take the new values. A second swipe still leaves a single
        // listener.
        write("kankoku/profiles/" + ME, new Profile(ME, "Mika2", "m", "1", "22", "京都府", "更新"));
        swipe(activity);
        assertEquals("Mika2", text(activity, R.id.profilEditName));
        assertEquals("京都府", Preferences.userPlace);
        swipe(activity);
        assertEquals(1, listeners("kankoku/profiles/" + ME));
    }

    @Test
    public void aFirstRunLoadsTheProfileStoredBefore() {
        // A profile written before launch(false) is loaded into the editor fields on the first
        // run.
        write("kankoku/profiles/" + ME, new Profile(ME, "Mika", "m", "1", "22", "京都府", "戻りました"));
        MainActivity activity = launch(false);
        assertEquals("Mika", text(activity, R.id.profilEditName));
        assertEquals("戻りました", text(activity, R.id.profilEditProfil));
    }

    @Test
    public void imageSlotsTakeAPickedPictureAndResetEmptiesThem() throws Exception {
        MainActivity activity = launch(true);
        activity.findViewById(R.id.navigation_profile).performClick();
        idle();

        // Tapping the fourth image slot starts a GET_CONTENT picker for a result. The test answers
        // with a file Uri of a 2000x500 PNG written to the cache directory.
        activity.findViewById(R.id.profilImage4).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File picture = new File(app.getCacheDir(), "me.png");
        Files.write(picture.toPath(), Images.png(2000, 500));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        idle();
        // On success the app shows sendImage and stores the picture as image-4.jpg, matching the
        // slot number.
        assertEquals(app.getString(R.string.sendImage), ShadowToast.getTextOfLatestToast());
        assertNotNull(stored("kankoku/users/" + ME + "/image-4.jpg"));

        // Reset deletes the stored picture and replaces the name, both on screen and in the
        // database, with (*_*).
        shadowOf(activity).clickMenuItem(R.id.menuReset);
        idle();
        assertNull(stored("kankoku/users/" + ME + "/image-4.jpg"));
        assertEquals("(*_*)", text(activity, R.id.profilEditName));
        assertEquals("(*_*)", read("kankoku/profiles/" + ME + "/name").getValue(String.class));
    }

    @Test
    public void theNotificationSwitchIsWrittenForOthers() {
        MainActivity activity = launch(true);
        activity.findViewById(R.id.navigation_profile).performClick();
        idle();

        Switch notification = activity.findViewById(R.id.switchNotification);
        // Flipping the switch from whatever state it starts in writes the new state under
        // kankoku/notification/ME/accept.
        notification.setChecked(!notification.isChecked());
        idle();
        assertEquals(notification.isChecked(), read("kankoku/notification/" + ME + "/accept").getValue(Boolean.class));
    }
}
