/*
 * Sends a push notification to one device through the Firebase Cloud Messaging HTTP endpoint, off
 * the calling thread. The payload carries the title, the body, optional localization keys, and
 * this user's id and name as data, which FireBaseMessageService reads on the receiving side.
 * Failures are only logged.
 */
package hima.app.alpaga.kankoku.firebase;

import android.os.AsyncTask;
import android.util.Log;

import hima.app.alpaga.kankoku.data.Preferences;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseTool {
    private static final String SERVER_KEY 	= "YOUR_FCM_SERVER_KEY";

    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    public static void sendNotification(final String user, final String title, final String body, final String titleLoc, final String bodyLoc) {

        // AsyncTask.execute runs the request on a background executor because Android forbids
        // network calls on the main thread; sendNotification returns at once.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OkHttpClient client = new OkHttpClient();

                    JSONObject json = new JSONObject();

                    JSONObject notiJson = new JSONObject();
                    notiJson.put("body", body);
                    notiJson.put("title", title);
                    // Preferences values are read when the task runs, not when sendNotification is
                    // called.
                    notiJson.put("tag", Preferences.id);
                    if(titleLoc != null) {
                        notiJson.put("title_loc_key", titleLoc);
                    }
                    if(bodyLoc != null){
                        notiJson.put("body_loc_key", bodyLoc);
                    }
                    json.put("notification", notiJson);
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("user", Preferences.id);
                    jsonData.put("userName", Preferences.userName);
                    json.put("data", jsonData);
                    JSONArray registerIds = new JSONArray();
                    // The user argument serves as the single registration token that receives the
                    // message.
                    registerIds.put(user);
                    json.put("registration_ids", registerIds);
                    json.put("collapseKey", "message");
                    // This local body shadows the String parameter from here on, so the
                    // notification body above must be set before this line.
                    RequestBody body = RequestBody.create(JSON, json.toString());
                    Request request = new Request.Builder()
                            .header("Authorization","key=" + SERVER_KEY)
                            .url("https://fcm.googleapis.com/fcm/send")
                            .post(body)
                            .build();
                    Log.d(FirebaseTool.class.getCanonicalName(), "send: " + json.toString());
                    // The response body is read in full and discarded; reading it also releases
                    // the connection.
                    client.newCall(request).execute().body().string();
                } catch (Exception | Error e) {
                    Log.e(FirebaseTool.class.getCanonicalName(), "send error", e);
                }
            }
        });

    }
}
