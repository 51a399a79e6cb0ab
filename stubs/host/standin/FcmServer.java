package standin;

import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for FCM's legacy send endpoint, https://fcm.googleapis.com/fcm/send (pointed at this
 * machine by the JVM's hosts file; its certificate is the one of the JVM's trust store, made by
 * build/resources). It takes the POST of FirebaseTool, answers as the send service does, and keeps
 * each push, by registration id, as the RemoteMessage its recipient's FireBaseMessageService gets.
 */
public class FcmServer {

    public static final Map<String, List<RemoteMessage>> pushes = new HashMap<>();

    private static HttpsServer server;
    private static long messageId = 0;

    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/fcm/send", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange);
            }
        });
        server.start();
    }

    private static void send(HttpExchange exchange) throws IOException {
        String key = exchange.getRequestHeaders().getFirst("Authorization");
        // Any header starting with "key=" passes, while the real send service checks the server
        // key and answers 401 for a wrong one.
        if (key == null || !key.startsWith("key=")) {
            answer(exchange, 401, "Unauthorized");
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Only registration_ids is read, so a request that names its target with "to" gets 400
            // here, though the send service accepts it.
            JSONArray ids = json.getJSONArray("registration_ids");
            JSONArray results = new JSONArray();
            synchronized (pushes) {
                for (int i = 0; i < ids.length(); i++) {
                    if (!pushes.containsKey(ids.getString(i))) pushes.put(ids.getString(i), new ArrayList<RemoteMessage>());
                    // getFrom then gives the server key, not the sender id that Firebase reports.
                    pushes.get(ids.getString(i)).add(toRemoteMessage(key.substring(4), json));
                    // Every id counts as a success, even one never registered, whereas the send
                    // service reports an error such as NotRegistered.
                    results.put(new JSONObject().put("message_id", "0:" + (++messageId)));
                }
            }
            answer(exchange, 200, new JSONObject().put("multicast_id", messageId).put("success", ids.length())
                    .put("failure", 0).put("results", results).toString());
        } catch (JSONException e) {
            answer(exchange, 400, e.getMessage());
        }
    }

    private static void answer(HttpExchange exchange, int status, String answer) throws IOException {
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static RemoteMessage toRemoteMessage(String from, JSONObject json) {
        Map<String, String> data = new HashMap<>();
        JSONObject jsonData = json.optJSONObject("data");
        if (jsonData != null) {
            for (Iterator<String> keys = jsonData.keys(); keys.hasNext(); ) {
                String name = keys.next();
                data.put(name, jsonData.optString(name));
            }
        }
        JSONObject notification = json.optJSONObject("notification");
        return new RemoteMessage(from, data, notification == null ? null : new RemoteMessage.Notification(
                notification.optString("title", null), notification.optString("body", null),
                notification.optString("title_loc_key", null), notification.optString("body_loc_key", null)));
    }
}
