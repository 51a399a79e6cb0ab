/*
 * Tests the list adapters and the media buffer: the message adapter's ordering, replacement by id,
 * ad rows for non-premium users and row type per kind of message; the profile adapter's one row
 * per user; and Buffer's sharing of one download among callers asking for the same image or sound.
 * Preferences.isPremium is static, so the value a test sets carries into every adapter it builds
 * afterwards.
 */
package hima.app.alpaga.kankoku.tool;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import com.google.firebase.storage.FirebaseStorage;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import hima.app.alpaga.kankoku.AppTest;
import hima.app.alpaga.kankoku.data.Message;
import hima.app.alpaga.kankoku.data.Preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class ListsTest extends AppTest {

    /**
     * Gives the user name as the upper-cased user id, so a bound row can be checked against BOB or
     * CARL; user must not be null.
     */
    private static Message message(String id, String user, String text, long date) {
        return new Message(id, user, user.toUpperCase(), true, text, new Date(date));
    }

    /**
     * Counts ad rows by their PUB text.
     */
    private static int ads(MessageRecyclerViewAdapter adapter) {
        int ads = 0;
        for (Message message : adapter.getItems())
            if (message.getMessage().equals("PUB")) ads++;
        return ads;
    }

    @Test
    public void messagesAreNewestFirstAndAMessageWithAKnownIdReplacesItInPlace() {
        Preferences.isPremium = true;
        MessageRecyclerViewAdapter adapter = new MessageRecyclerViewAdapter(app);
        adapter.addItemSimple(message("a", "bob", "first", 1000));
        adapter.addItemSimple(message("c", "bob", "third", 3000));
        // Dates 1000, 3000, 2000 are expected to give third, second, first whichever add method is
        // used, so both keep newest first.
        adapter.addItemAnimated(message("b", "bob", "second", 2000));
        assertEquals("third", adapter.getItems().get(0).getMessage());
        assertEquals("second", adapter.getItems().get(1).getMessage());

        // Ids a and c come back with a later date, so the count stays 3; the edited a stays at
        // index 2 despite date 9000, showing a known id keeps its position.
        adapter.addItemSimple(message("a", "bob", "first, edited", 9000));
        adapter.addItemAnimated(message("c", "bob", "third, edited", 9000));
        assertEquals(3, adapter.getItemCount());
        assertEquals("third, edited", adapter.getItems().get(0).getMessage());
        assertEquals("first, edited", adapter.getItems().get(2).getMessage());

        // Removal is expected to match on id alone, since the probe has empty user and text and
        // date 0.
        adapter.remove(message("b", "", "", 0));
        assertEquals(2, adapter.getItemCount());
    }

    @Test
    public void freeUsersGetAnAdRowEveryTenRowsAndPremiumUsersNone() {
        MessageRecyclerViewAdapter free = new MessageRecyclerViewAdapter(app);
        // Ten messages dated 0 to 9000; with premium off the adapter is expected to hold two PUB
        // rows, the last one at the bottom.
        for (int i = 0; i < 10; i++) free.addItemSimple(message("m" + i, "bob", "text " + i, 1000 * i));
        assertEquals(2, ads(free));
        assertEquals("PUB", free.getItems().get(free.getItemCount() - 1).getMessage());

        Preferences.isPremium = true;
        MessageRecyclerViewAdapter premium = new MessageRecyclerViewAdapter(app);
        // Once premium is set, no ad row is expected even through addItemAnimated.
        for (int i = 0; i < 10; i++) premium.addItemAnimated(message("m" + i, "bob", "text " + i, 1000 * i));
        assertEquals(0, ads(premium));
    }

    @Test
    public void eachKindOfMessageHasItsRow() {
        Preferences.isPremium = true;
        List<Message> messages = new ArrayList<>();
        // texts and types run in parallel: types[i] is the expected view type of the row built
        // from texts[i], and a null text is expected to give 0 like plain text.
        String[] texts = {"hello", "IMG:kankoku/users/bob/image-1.jpg", "STAMP:3", "TAG:<joy>", "SOUND:2", "AUDIO:x", "QUESTION_RESPONSE", "PUB", null};
        int[] types = {0, 1, 1, 1, 3, 3, 4, 2, 0};
        for (int i = 0; i < texts.length; i++) messages.add(message("m" + i, "bob", texts[i], i));
        // Carries a sound type and path through the longer constructor; appended last, it is
        // expected to get row type 3, like the SOUND: and AUDIO: texts, although its text is
        // plain.
        Message voicePost = new Message("v", "bob", "Bob", true, "聞いて", new Date(), "sound", "kankoku/users/bob/sound-1.mpg4");
        messages.add(voicePost);
        // Built from a ready list, and the asserts expect index i to match texts[i], so this
        // constructor keeps the list's order.
        MessageRecyclerViewAdapter adapter = new MessageRecyclerViewAdapter(app, messages);
        for (int i = 0; i < texts.length; i++) assertEquals(texts[i], types[i], adapter.getItemViewType(i));
        assertEquals(3, adapter.getItemViewType(texts.length));
    }

    @Test
    public void usersHaveOneRowTheirNewest() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ProfileRecyclerViewAdapter adapter = new ProfileRecyclerViewAdapter(activity);
        // bob posts at 1000 and 3000; one row per user is expected, with bob first because his
        // newest message is newer than carl's 2000.
        adapter.addItemSimple(message("1", "bob", "hima", 1000));
        adapter.addItemSimple(message("2", "carl", "hima", 2000));
        adapter.addItemSimple(message("3", "bob", "hima", 3000));
        assertEquals(2, adapter.getItemCount());

        // Creates a type 0 row inside a throwaway parent so each position can be bound into the
        // same holder and its name read.
        ProfileRecyclerViewAdapter.ViewHolderGeneric top = (ProfileRecyclerViewAdapter.ViewHolderGeneric) adapter.onCreateViewHolder(new FrameLayout(activity), 0);
        adapter.onBindViewHolder(top, 0);
        assertEquals("BOB", top.mUserName.getText().toString());
        adapter.onBindViewHolder(top, 1);
        assertEquals("CARL", top.mUserName.getText().toString());
    }

    @Test
    public void waitersForOneImageShareOneDownloadAndAFailedOneIsTriedAgain() {
        final List<Drawable> now = new ArrayList<>();
        final List<Drawable> waited = new ArrayList<>();
        Buffer.GetDrawable getDrawable = new Buffer.GetDrawable() {
            public void getDrawableNow(Drawable drawable) {
                now.add(drawable);
            }

            public void getDrawableWait(Drawable drawable) {
                waited.add(drawable);
            }
        };
        // The first request comes before anything is stored at the URL, so after idle no callback
        // is expected to have fired.
        String url = Buffer.getImageUrl("bob", "2");
        Buffer.getDrawable(app, url, getDrawable);
        idle();
        assertTrue(waited.isEmpty() && now.isEmpty());

        // Stores a 3 by 3 PNG at the URL; the next two requests then wait together and are
        // expected to receive one shared Drawable through getDrawableWait.
        FirebaseStorage.getInstance().getReference().child(url).putBytes(hima.app.alpaga.kankoku.Images.png(3, 3));
        Buffer.getDrawable(app, url, getDrawable);
        Buffer.getDrawable(app, url, getDrawable);
        idle();
        assertEquals(2, waited.size());
        assertSame(waited.get(0), waited.get(1));
        // After the download, a further request is expected to be answered at once through
        // getDrawableNow, without idle, with that same Drawable.
        Buffer.getDrawable(app, url, getDrawable);
        assertSame(waited.get(0), now.get(0));
    }

    @Test
    public void waitersForOneSoundShareItsFile() {
        final List<File> files = new ArrayList<>();
        Buffer.GetSound getSound = new Buffer.GetSound() {
            public void getSoundNow(File file) {
                files.add(file);
            }

            public void getSoundWait(File file) {
                files.add(file);
            }
        };
        String url = Buffer.getSoundUrl("bob", "7");
        FirebaseStorage.getInstance().getReference().child(url).putBytes("voice".getBytes());
        // Two requests before idle share the wait; the third, after idle, is expected to be
        // answered at once, and all three must get the very same File object.
        Buffer.getSound(app, url, getSound);
        Buffer.getSound(app, url, getSound);
        idle();
        Buffer.getSound(app, url, getSound);
        assertEquals(3, files.size());
        assertNotNull(files.get(0));
        assertSame(files.get(0), files.get(1));
        assertSame(files.get(0), files.get(2));
    }
}
