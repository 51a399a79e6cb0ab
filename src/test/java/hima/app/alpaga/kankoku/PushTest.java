/*
 * Tests the push path from end to end. Sending a stamp in a conversation with bob records a
 * RemoteMessage in FcmServer.pushes. That message and a second one built by hand for carl are then
 * passed to FireBaseMessageService. The test checks the posted notification's title, text and tap
 * intent. bob's notification/accept flag is set to true before anything is sent.
 */
package hima.app.alpaga.kankoku;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import hima.app.alpaga.kankoku.firebase.FireBaseMessageService;
import standin.FcmServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends AppTest {

    @Test
    public void aPushPostsALocalisedNotificationThatOpensTheConversation() throws Exception {
        write("kankoku/notification/bob/accept", true);
        launch(true);
        Activity conversation = open(new Intent(app, MessageActivity.class).putExtra("user", "bob").putExtra("userName", "Bob"));
        shadowOf(conversation).clickMenuItem(R.id.menuStamp);
        idle();
        ((RecyclerView) ShadowDialog.getLatestDialog().findViewById(R.id.recycleView)).findViewHolderForAdapterPosition(0).itemView.performClick();
        waitFor(() -> FcmServer.pushes.containsKey("bob"));
        List<RemoteMessage> pushes = FcmServer.pushes.get("bob");

        FireBaseMessageService service = Robolectric.buildService(FireBaseMessageService.class).create().get();
        service.onMessageReceived(pushes.get(0));
        Map<String, String> carl = new HashMap<>();
        carl.put("user", "carl");
        carl.put("userName", "Carl");
        // A second incoming message, for carl, built directly with RemoteMessage's constructors.
        service.onMessageReceived(new RemoteMessage("fcm", carl, new RemoteMessage.Notification(null, null, "getNewMessage", "stamp")));

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification looked up by tag ME and id 10 carries the localised getNewMessage
        // title. Its text is the sender name Mika, a full-width colon and the localised stamp
        // text.
        Notification notification = shadowOf(manager).getNotification(ME, 10);
        assertEquals(app.getString(R.string.getNewMessage), shadowOf(notification).getContentTitle().toString());
        assertEquals("Mika：" + app.getString(R.string.stamp), shadowOf(notification).getContentText().toString());
        // Tapping the notification goes through MainActivity, which then starts MessageActivity
        // with ME as user and Mika as name.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        open(tap);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ME, opened.getStringExtra("user"));
        assertEquals("Mika", opened.getStringExtra("userName"));
    }
}
