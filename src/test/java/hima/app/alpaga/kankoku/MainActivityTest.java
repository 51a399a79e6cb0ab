/*
 * Tests MainActivity's start-up. It covers the choice between first-run profile editing and the
 * wall, a launch carrying conversation extras, the bottom bar's tab switches with the database
 * listeners each tab leaves behind, and clearing the image cache when memory is trimmed.
 */
package hima.app.alpaga.kankoku;

import android.app.AlertDialog;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import hima.app.alpaga.kankoku.fragment.MessagesFragment;
import hima.app.alpaga.kankoku.fragment.ProfileEditFragment;
import hima.app.alpaga.kankoku.fragment.QuestionFragment;
import hima.app.alpaga.kankoku.fragment.WallFragment;
import hima.app.alpaga.kankoku.tool.Buffer;

import com.google.firebase.storage.FirebaseStorage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTest {

    @Test
    public void firstRunOpensTheProfileEditorWithTheFirstTimeDialog() {
        // Without a stored profile, the editor shows with the first-time dialog, and the token is
        // saved as USERID in the activity's own preferences.
        MainActivity activity = launch(false);

        assertTrue(shown(activity) instanceof ProfileEditFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.first_time), shadowOf(dialog).getTitle().toString());
        assertEquals(ME, activity.getPreferences(Context.MODE_PRIVATE).getString("USERID", null));
    }

    @Test
    public void aStoredProfileOpensTheWall() {
        MainActivity activity = launch(true);

        assertTrue(shown(activity) instanceof WallFragment);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNotificationsLaunchOpensItsConversation() {
        // A launcher intent carrying user and userName extras must pass them on to a newly started
        // MessageActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.putExtra("user", "bob").putExtra("userName", "Bob");
        open(intent);

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("bob", started.getStringExtra("user"));
        assertEquals("Bob", started.getStringExtra("userName"));
    }

    @Test
    public void theBottomBarSwitchesTabs() throws Exception {
        MainActivity activity = launch(true);

        activity.findViewById(R.id.navigation_messages).performClick();
        idle();
        assertTrue(shown(activity) instanceof MessagesFragment);
        activity.findViewById(R.id.navigation_profile).performClick();
        idle();
        assertTrue(shown(activity) instanceof ProfileEditFragment);
        activity.findViewById(R.id.navigation_question).performClick();
        idle();
        assertTrue(shown(activity) instanceof QuestionFragment);
        activity.findViewById(R.id.navigation_wall).performClick();
        idle();
        assertTrue(shown(activity) instanceof WallFragment);
        // After visiting every tab and returning to the wall, only the wall's listener on
        // kankoku/wall/messages remains, with none left on the other tabs' paths.
        assertEquals(1, listeners("kankoku/wall/messages"));
        assertEquals(0, listeners("kankoku/users/" + ME + "/messages"));
        assertEquals(0, listeners("kankoku/notification/" + ME));
        assertEquals(0, listeners("kankoku/wall/questions"));
    }

    @Test
    public void trimMemoryEmptiesTheImageCache() {
        MainActivity activity = launch(true);
        // Stores a 4x4 image. The first getDrawable fetches it, and after idle a second call must
        // answer through getDrawableNow.
        FirebaseStorage.getInstance().getReference().child("kankoku/users/bob/image-0.jpg").putBytes(Images.png(4, 4));
        final boolean[] now = new boolean[1];
        Buffer.GetDrawable getDrawable = new Buffer.GetDrawable() {
            public void getDrawableNow(Drawable drawable) {
                now[0] = true;
            }

            public void getDrawableWait(Drawable drawable) {
            }
        };
        Buffer.getDrawable(activity, "kankoku/users/bob/image-0.jpg", getDrawable);
        idle();
        Buffer.getDrawable(activity, "kankoku/users/bob/image-0.jpg", getDrawable);
        assertTrue(now[0]);

        now[0] = false;
        // After TRIM_MEMORY_COMPLETE, the same request must no longer be answered through
        // getDrawableNow.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        Buffer.getDrawable(activity, "kankoku/users/bob/image-0.jpg", getDrawable);
        assertFalse(now[0]);
    }
}
