/*
 * Tests conversations with other users through MessageActivity and the conversations tab of
 * MainActivity. Each test seeds paths under kankoku/users, kankoku/notification and kankoku/block,
 * then checks what the app writes back, what it shows, and which pushes FcmServer records. message
 * builds a stored message entry, conversation launches with a profile and opens one conversation,
 * and pushesTo copies the pushes recorded for a user.
 */
package hima.app.alpaga.kankoku;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hima.app.alpaga.kankoku.fragment.MessagesFragment;

import standin.FcmServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConversationTest extends AppTest {

    /**
     * Map in the shape of a stored message: user, userName as the sender upper-cased, text, date
     * in milliseconds and the new flag. Example: message("bob", "hi", 5, true) gives userName BOB.
     */
    static Map<String, Object> message(String from, String text, long date, boolean isNew) {
        Map<String, Object> message = new HashMap<>();
        message.put("user", from);
        message.put("userName", from.toUpperCase());
        message.put("message", text);
        message.put("date", date);
        message.put("new", isNew);
        return message;
    }

    /**
     * Launches with the stored profile first, so ME is the current user, then opens
     * MessageActivity with the extras it reads.
     */
    private Activity conversation(String user, String name) {
        launch(true);
        return open(new Intent(app, MessageActivity.class).putExtra("user", user).putExtra("userName", name));
    }



    private static List<RemoteMessage> pushesTo(String user) {
        synchronized (FcmServer.pushes) {
            // Copies under FcmServer.pushes' lock so the list is not read while it changes; a user
            // with no pushes gives an empty list.
            return FcmServer.pushes.containsKey(user) ? new ArrayList<>(FcmServer.pushes.get(user)) : new ArrayList<RemoteMessage>();
        }
    }

    @Test
    public void bothSidesShowReceivedOnesAreReadAndASentTextReachesBothSidesAndANotification() throws Exception {
        long now = System.currentTimeMillis();
        // Writes 41 received messages, m10 to m50, dated 50 s down to 10 s ago, all new; for
        // example i = 40 gives m50 at now minus 10 s. All keys have two digits, so key order
        // matches date order.
        for (int i = 0; i < 41; i++) write("kankoku/users/bob/send/" + ME + "/m" + (10 + i), message("bob", "안녕 " + i, now - (50 - i) * 1000, true));
        write("kankoku/notification/bob/accept", true);
        Activity activity = conversation("bob", "Bob");

        assertEquals("Bob", activity.getTitle().toString());
        // Only the newest 40 are loaded, newest first, and only loaded ones are marked read: m50
        // becomes false, while m10, left out, stays true.
        assertEquals(40, texts(activity, R.id.recyclerViewA).size());
        assertEquals("안녕 40", texts(activity, R.id.recyclerViewA).get(0));
        assertEquals(Boolean.FALSE, read("kankoku/users/bob/send/" + ME + "/m50/new").getValue(Boolean.class));
        assertEquals(Boolean.TRUE, read("kankoku/users/bob/send/" + ME + "/m10/new").getValue(Boolean.class));

        type(activity, "こんにちは");
        // The sent text shows at the top locally and is stored as the first child of bob's receive
        // branch for ME. Both sides' summaries get a conversationName, and bob's summary is named
        // after the sender's profile and marked new.
        assertEquals("こんにちは", texts(activity, R.id.recyclerViewA).get(0));
        assertEquals("こんにちは", children("kankoku/users/bob/receive/" + ME).get(0).child("message").getValue(String.class));
        assertEquals("Mika", read("kankoku/users/bob/messages/" + ME + "/conversationName").getValue(String.class));
        assertEquals(Boolean.TRUE, read("kankoku/users/bob/messages/" + ME + "/new").getValue(Boolean.class));
        assertEquals("Bob", read("kankoku/users/" + ME + "/messages/bob/conversationName").getValue(String.class));

        // bob accepts notifications, so exactly one push is expected. Its title key is
        // getNewMessage, and its body joins the sender's name and the text with a full-width
        // colon.
        waitFor(() -> pushesTo("bob").size() == 1);
        RemoteMessage push = pushesTo("bob").get(0);
        assertEquals("getNewMessage", push.getNotification().getTitleLocalizationKey());
        assertEquals("Mika：こんにちは", push.getNotification().getBody());
        assertEquals(ME, push.getData().get("user"));
        assertEquals("Mika", push.getData().get("userName"));
    }

    @Test
    public void stampsSoundsPicturesAndVoicesAreSent() throws Exception {
        // Each kind is sent in turn and shown at the top as its marker text: stamp 3, sound 2, an
        // image stored under ME's image- prefix, then a voice.
        write("kankoku/notification/bob/accept", true);
        Activity activity = conversation("bob", "Bob");

        shadowOf(activity).clickMenuItem(R.id.menuStamp);
        idle();
        RecyclerView stamps = ShadowDialog.getLatestDialog().findViewById(R.id.recycleView);
        stamps.findViewHolderForAdapterPosition(3).itemView.performClick();
        idle();
        assertEquals("STAMP:3", texts(activity, R.id.recyclerViewA).get(0));

        shadowOf(activity).clickMenuItem(R.id.menuSound);
        idle();
        ListView sounds = (ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // Picks item 2 of the sound dialog's list.
        shadowOf(sounds).performItemClick(2);
        idle();
        assertEquals("SOUND:2", texts(activity, R.id.recyclerViewA).get(0));

        shadowOf(activity).clickMenuItem(R.id.menuSendImage);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        File picture = new File(app.getCacheDir(), "picture.png");
        // A 1280x960 PNG in the cache directory is handed back as the picker's result.
        Files.write(picture.toPath(), Images.png(1280, 960));
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        waitFor(() -> texts(activity, R.id.recyclerViewA).get(0).startsWith("IMG:kankoku/users/" + ME + "/image-"));

        shadowOf(activity).clickMenuItem(R.id.menuVoice);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> texts(activity, R.id.recyclerViewA).get(0).equals(app.getString(R.string.voice)));
        // The voice is the fourth child of ME's send branch, after the stamp, sound and image,
        // with type sound and a path under ME's sound- prefix.
        DataSnapshot voice = children("kankoku/users/" + ME + "/send/bob").get(3);
        assertEquals("sound", voice.child("type").getValue(String.class));
        assertTrue(voice.child("sound").getValue(String.class).startsWith("kankoku/users/" + ME + "/sound-"));

        // Four pushes, one per send; the first three must carry the stamp, sound and image body
        // keys.
        waitFor(() -> pushesTo("bob").size() == 4);
        assertEquals("stamp", pushesTo("bob").get(0).getNotification().getBodyLocalizationKey());
        assertEquals("sound", pushesTo("bob").get(1).getNotification().getBodyLocalizationKey());
        assertEquals("image", pushesTo("bob").get(2).getNotification().getBodyLocalizationKey());
    }

    @Test
    public void aReceivedVoiceComesInAnimatedAndEachPlayIsReleased() throws Exception {
        Activity activity = conversation("bob", "Bob");
        // Stores bytes for the voice, then writes a sound message dated one second ahead so it is
        // the newest row, at position 0.
        FirebaseStorage.getInstance().getReference().child("kankoku/users/bob/sound-1.mpg4").putBytes("voice".getBytes());
        Map<String, Object> voice = message("bob", "聞いて", System.currentTimeMillis() + 1000, true);
        voice.put("type", "sound");
        voice.put("sound", "kankoku/users/bob/sound-1.mpg4");
        write("kankoku/users/bob/send/" + ME + "/m1", voice);
        idle();
        RecyclerView list = activity.findViewById(R.id.recyclerViewA);
        // The voice row's holder must stay recyclable once it is bound.
        assertTrue(list.findViewHolderForAdapterPosition(0).isRecyclable());

        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of every player created, so each tap's player can be checked.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        row(list, 0).findViewById(R.id.playButton).performClick();
        row(list, 0).findViewById(R.id.playButton).performClick();
        idle();
        // Each tap makes its own player, and each must end in state END, the state a released
        // player is in.
        assertEquals(2, players.size());
        for (ShadowMediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, player.getState());

        // With no media info for any source, the last tap only has to return without throwing.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        row(list, 0).findViewById(R.id.playButton).performClick();
    }

    @Test
    public void aCancelledRecordingFreesTheMicrophoneAndAVoiceStillUploadingMayBeLeft() {
        launch(true);
        // Built directly rather than through open, so this controller can be destroyed below
        // before the looper runs.
        ActivityController<MessageActivity> controller = Robolectric.buildActivity(MessageActivity.class,
                new Intent(app, MessageActivity.class).putExtra("user", "bob").putExtra("userName", "Bob")).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.menuVoice);
        idle();
        // Cancelling the first recording must still let a second recording start and be confirmed.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        shadowOf(controller.get()).clickMenuItem(R.id.menuVoice);
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Destroyed before idle, so the voice upload started by the confirm has not finished;
        // nothing may arrive in bob's receive branch.
        controller.pause().stop().destroy();
        idle();
        assertTrue(children("kankoku/users/bob/receive/" + ME).isEmpty());
    }

    @Test
    public void blockedUsersCantBeWrittenToAndUsersWithoutNotificationsGetNone() throws Exception {
        // bob refuses notifications, so the first text is delivered but no push may follow.
        write("kankoku/notification/bob/accept", false);
        Activity activity = conversation("bob", "Bob");
        type(activity, "こんにちは");
        assertEquals(1, children("kankoku/users/bob/receive/" + ME).size());

        // Once bob blocks ME, a further text shows the blocked toast and is not written, leaving
        // one child.
        write("kankoku/block/bob/" + ME, true);
        type(activity, "まだいますか");
        assertEquals(app.getString(R.string.blocked), ShadowToast.getTextOfLatestToast());
        assertEquals(1, children("kankoku/users/bob/receive/" + ME).size());
        // Pauses so any push sent in the background has time to be recorded before checking that
        // there is none.
        Thread.sleep(500);
        assertTrue(pushesTo("bob").isEmpty());
    }

    @Test
    public void removingTheConversationDeletesItsBranchesAndLeaves() {
        Activity activity = conversation("bob", "Bob");
        type(activity, "さようなら");

        // Confirming removal deletes only ME's own messages, send and receive branches for bob.
        // bob's receive branch for ME stays, and the activity finishes.
        shadowOf(activity).clickMenuItem(R.id.menuRemove);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertFalse(read("kankoku/users/" + ME + "/messages/bob").exists());
        assertFalse(read("kankoku/users/" + ME + "/send/bob").exists());
        assertFalse(read("kankoku/users/" + ME + "/receive/bob").exists());
        assertTrue(read("kankoku/users/bob/receive/" + ME).exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAnsweredQuestionSendsTheQuestionAnsweredMessage() throws Exception {
        write("kankoku/notification/bob/accept", true);
        launch(true);
        // With question_response true, opening the conversation sends QUESTION_RESPONSE by itself,
        // along with a push whose body key is response_success.
        Activity activity = open(new Intent(app, MessageActivity.class).putExtra("user", "bob").putExtra("userName", "Bob").putExtra("question_response", true));

        assertEquals("QUESTION_RESPONSE", children("kankoku/users/bob/receive/" + ME).get(0).child("message").getValue(String.class));
        assertEquals("QUESTION_RESPONSE", texts(activity, R.id.recyclerViewA).get(0));
        waitFor(() -> pushesTo("bob").size() == 1);
        assertEquals("response_success", pushesTo("bob").get(0).getNotification().getBodyLocalizationKey());
    }

    @Test
    public void theFakeUserAnswersFromTheRules() throws Exception {
        // For the user fake, the reply must be one of two fixed answers, the summary must be named
        // カレン, and no push may go to fake.
        Activity activity = conversation("fake", "カレン");
        type(activity, "こんにちは");

        waitFor(() -> texts(activity, R.id.recyclerViewA).size() == 2);
        String answer = texts(activity, R.id.recyclerViewA).get(0);
        assertTrue(answer, answer.equals("こんにちは！") || answer.equals("どうも、こんにちは"));
        assertEquals("カレン", read("kankoku/users/" + ME + "/messages/fake/conversationName").getValue(String.class));
        assertTrue(pushesTo("fake").isEmpty());
    }

    @Test
    public void theConversationsTabListsTheNewestWithUnreadMarksAndOpensThem() {
        long now = System.currentTimeMillis();
        // Writes 26 summaries, user0 to user25, dated 30 s down to 5 s ago; only user25, the
        // newest, is marked new.
        for (int i = 0; i < 26; i++) {
            Map<String, Object> summary = message("user" + i, "last " + i, now - (30 - i) * 1000, i == 25);
            summary.put("conversationName", "USER" + i);
            write("kankoku/users/" + ME + "/messages/user" + i, summary);
        }
        MainActivity activity = launch(true);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(10, new android.app.Notification());

        // Opening the tab must clear the posted notification and list 25 summaries newest first,
        // leaving out the oldest, "last 0". The unread mark shows on row 0 (user25) and is gone on
        // row 2.
        activity.findViewById(R.id.navigation_messages).performClick();
        idle();
        assertTrue(shown(activity) instanceof MessagesFragment);
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        assertEquals(25, texts(activity, R.id.recyclerView).size());
        assertFalse(texts(activity, R.id.recyclerView).contains("last 0"));
        assertEquals("last 25", ((TextView) row(list, 0).findViewById(R.id.userMessage)).getText().toString());
        assertEquals(android.view.View.VISIBLE, row(list, 0).findViewById(R.id.messageRead).getVisibility());
        assertEquals(android.view.View.GONE, row(list, 2).findViewById(R.id.messageRead).getVisibility());

        // Tapping a row starts MessageActivity with that summary's user and conversationName as
        // extras.
        row(list, 0).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("user25", intent.getStringExtra("user"));
        assertEquals("USER25", intent.getStringExtra("userName"));
    }
}
