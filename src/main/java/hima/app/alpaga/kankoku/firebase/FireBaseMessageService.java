/*
 * Receives push messages and, for those that carry a notification payload, shows a system
 * notification that opens MainActivity with the sender's id and name. Title and body come from the
 * payload. When the payload names localization keys, they are looked up as this app's string
 * resources, and the body is prefixed with the sender's name from the data payload. Data-only
 * messages are logged and otherwise dropped.
 */
package hima.app.alpaga.kankoku.firebase;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import hima.app.alpaga.kankoku.MainActivity;
import hima.app.alpaga.kankoku.R;
import hima.app.alpaga.kankoku.data.Preferences;

import java.util.Objects;

public class FireBaseMessageService extends FirebaseMessagingService {
    private static final String TAG = "NOTIFICATION";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.e(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
            // These keys match the data fields that FirebaseTool sets when sending; either may be
            // null if the sender left it out.
            final String user = remoteMessage.getData().get("user");
            final String userName = remoteMessage.getData().get("userName");
            String title = remoteMessage.getNotification().getTitle();
            String body = remoteMessage.getNotification().getBody();
            try{
                String titleLoc = remoteMessage.getNotification().getTitleLocalizationKey();
                String bodyLoc = remoteMessage.getNotification().getBodyLocalizationKey();
                if(titleLoc != null){
                    // getIdentifier returns 0 for an unknown key, and getString(0) then throws.
                    // The catch below absorbs this and leaves the payload text for whatever was
                    // not yet replaced.
                    int titleNum = getResources().getIdentifier(titleLoc, "string", getPackageName());
                    title = getString(titleNum);
                    Log.i(TAG, "Message Notification titleLoc: " + titleLoc + " ("+titleNum+") -> " + title);
                }
                if(bodyLoc != null){
                    int bodyNum = getResources().getIdentifier(bodyLoc, "string", getPackageName());
                    // A missing userName is joined in as the text "null".
                    body = userName + "："+ getString(bodyNum);
                    Log.i(TAG, "Message Notification bodyLoc: " + bodyLoc + " ("+bodyNum+") -> " + body);
                }
            }catch(Exception e){
                e.printStackTrace();
            }

            createNotification(title, body, user, userName);
        }



    }

    private void createNotification(String title, String body,
                                    String user, String userName) {
        // The builder auto-cancels, so tapping the notification also removes it.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.putExtra("user",user);
        resultIntent.putExtra("userName",userName);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // addParentStack places MainActivity's declared parents beneath the result intent, so Back
        // from it follows the app's hierarchy.
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // One request code per user, so each user's notification keeps its own extras.
        PendingIntent resultPending = stackBuilder.getPendingIntent(
                Objects.hashCode(user),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
        mBuilder.setContentIntent(resultPending);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Using the sender id as the tag with a fixed id keeps one notification per sender: a
        // newer message from the same sender replaces the earlier one, while different senders
        // stack.
        mNotificationManager.notify(user, Preferences.notificationID, mBuilder.build());
    }
}
