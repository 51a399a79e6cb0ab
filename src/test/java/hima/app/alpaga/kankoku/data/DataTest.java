/*
 * Checks two data paths: a conversation summary stored under one user's messages and read back as
 * a Message, and the user profile saved to and restored from an Activity's private preferences.
 * The message cases go through the inherited write and read helpers. The profile case blanks the
 * static fields of Preferences before each load, so any value seen afterwards must come from
 * storage.
 */
package hima.app.alpaga.kankoku.data;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

import hima.app.alpaga.kankoku.AppTest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DataTest extends AppTest {

    /**
     * Always writes to and reads from the same key, bob, so each call replaces the previous
     * summary; the first case expects both id and user to equal that key rather than the
     * conversationName.
     */
    private Message fromDatabase(Map<String, Object> summary) {
        write("kankoku/users/me/messages/bob", summary);
        return Message.messageFromDatabase(read("kankoku/users/me/messages/bob"));
    }

    /**
     * Builds a map from alternating key and value arguments; an odd count makes pairs[i + 1] throw
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static Map<String, Object> summary(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }

    @Test
    public void aConversationSummaryBecomesAMessageOfThatConversation() {
        Message voice = fromDatabase(summary("conversationName", "Bob", "message", "声", "new", true, "date", 5000L, "type", "sound", "sound", "kankoku/users/bob/sound-1.mpg4"));
        assertEquals("bob", voice.getId());
        assertEquals("bob", voice.getUser());
        assertEquals("Bob", voice.getUserName());
        assertFalse(voice.isRead());
        assertEquals(5000L, voice.getDate().getTime());
        assertEquals("kankoku/users/bob/sound-1.mpg4", voice.sound);

        // Without a date the time is expected to be close to now, new false is expected to read as
        // already read, and a text type to leave the type field null.
        Message typeOnly = fromDatabase(summary("conversationName", "Bob", "message", "やあ", "new", false, "type", "text"));
        assertTrue(typeOnly.isRead());
        assertNull(typeOnly.type);
        assertTrue(System.currentTimeMillis() - typeOnly.getDate().getTime() < 5000);

        // A summary with no type entry is expected to give no Message at all.
        assertNull(fromDatabase(summary("conversationName", "Bob", "message", "やあ", "date", 5000L)));
    }

    @Test
    public void theProfileIsSavedAndLoadedBackUnlessItIsMarkedAbsent() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Preferences.setProfile(new Profile("id1", "Yui", "yui", "0", "22", "福岡県", "よろしく"));
        Preferences.isPremium = true;
        Preferences.saveUserProfile(activity);
        assertTrue(Preferences.hasProfile);

        // Blanks the in-memory profile and premium flag so the assertions below can only pass if
        // loadUserProfile restores them.
        Preferences.setProfile(new Profile(null));
        Preferences.isPremium = false;
        Preferences.loadUserProfile(activity);
        assertEquals("Yui", Preferences.userName);
        assertEquals("0", Preferences.userSex);
        assertEquals("福岡県", Preferences.userPlace);
        assertEquals("id1", Preferences.id);
        assertTrue(Preferences.isPremium);

        // Marks the stored profile absent directly in the same preferences file; the load is then
        // expected to keep the placeholder name yet still restore the premium flag.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean(Preferences.HASPROFILE, false).commit();
        Preferences.setProfile(new Profile(null));
        Preferences.isPremium = false;
        Preferences.loadUserProfile(activity);
        assertFalse(Preferences.hasProfile);
        assertEquals("(*_*)", Preferences.userName);
        assertTrue(Preferences.isPremium);
    }
}
