package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the chatbot server that TaiwaSocket reaches at chatbot.example:2088 (pointed at this
 * machine by the JVM's hosts file). It speaks TaiwaSocket's line protocol: the client's first line
 * is the language, the second its name, then one line per user message, each answered with one
 * line "R:" + the reply: a text in the session's language that takes up what was said, an emotion
 * tag for a stamp ("STAMP:n"), or "<state:vide>" when there is nothing to answer.
 */
public class ChatbotServer {

    private static final String[] EMOTIONS = {"<joy>", "<surprise>", "<anger>", "<fear>", "<disgust>", "<sadness>", "<food>", "<cake>"};
    private static final Map<String, String> ANSWERS = new HashMap<>();

    static {
        ANSWERS.put("ja", "「%s」ですね。もっと聞かせてください！");
        ANSWERS.put("ko", "\"%s\"요? 더 이야기해 주세요!");
        ANSWERS.put("en", "\"%s\"? Tell me more!");
        ANSWERS.put("fr", "« %s » ? Raconte-m'en plus !");
        ANSWERS.put("zh", "“%s”？再多说一点吧！");
    }

    private static ServerSocket server;
    private static final List<Socket> clients = new ArrayList<>();

    public static synchronized void start() throws IOException {
        if (server != null) return;
        server = new ServerSocket(2088, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        final Socket client = server.accept();
                        synchronized (clients) {
                            clients.add(client);
                        }
                        new Thread(new Runnable() {
                            public void run() {
                                serve(client);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    /** Goes down as a crashed server does: its connections are reset and no new one is taken. */
    public static synchronized void stop() throws IOException {
        server.close();
        server = null;
        synchronized (clients) {
            for (Socket client : clients) {
                if (client.isClosed()) continue;
                client.setSoLinger(true, 0);
                client.close();
            }
            clients.clear();
        }
    }

    private static void serve(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream());
            String lang = in.readLine();
            in.readLine(); // the client's name
            String line;
            while ((line = in.readLine()) != null) {
                out.println("R:" + reply(lang, line.trim()));
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    public static String reply(String lang, String message) {
        if (message.isEmpty()) return "<state:vide>";
        if (message.startsWith("STAMP:")) {
            try {
                return EMOTIONS[Math.floorMod(Integer.parseInt(message.substring(6)), EMOTIONS.length)];
            } catch (NumberFormatException e) {
                return "<state:vide>";
            }
        }
        String answer = ANSWERS.containsKey(lang) ? ANSWERS.get(lang) : ANSWERS.get("en");
        return String.format(answer, message);
    }
}
