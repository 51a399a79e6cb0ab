/*
 * Holds a line-based text connection to a fixed chatbot host and port. createTaiwaSocket connects
 * on a background thread. The constructor passes the socket to receiver.init, and then the
 * language and a client name are sent as the first two lines. Lines are read only after readAsync
 * starts its thread, which passes each one to the receiver according to its prefix. stop closes
 * the socket, which ends that thread.
 */
package hima.app.alpaga.kankoku.tool.chatbot;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TaiwaSocket extends Socket {

    private final static String TAG = "TaiwaSocket";
    private final static String server = "chatbot.example";
    private final static int port = 2088;


    private Receiver receiver;
    private PrintWriter out;
    private BufferedReader in;

    /**
     * Connecting blocks, so it runs on AsyncTask's executor. A failed connection is logged, and
     * receiver.init then gets null.
     */
    public static void createTaiwaSocket(final String lang, final Receiver receiver) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d(TAG, "Socket creation");
                    // An IOException can only come from the constructor before it calls
                    // receiver.init(this), since send never throws one, so the receiver gets init
                    // once. A sendAsync made inside init runs after the two opening lines, because
                    // AsyncTask.execute runs its tasks one at a time.
                    TaiwaSocket socket = new TaiwaSocket(receiver);
                    socket.init(lang);
                } catch (IOException e) {
                    e.printStackTrace();
                    receiver.init(null);
                }

            }
        });
    }


    public TaiwaSocket(Receiver receiver) throws IOException {
        super(server, port);
        this.receiver = receiver;
        // A read blocks at most 2 seconds. A timeout arrives as a SocketTimeoutException in
        // readAsync, which keeps looping while the socket is open.
        setSoTimeout(2000);
        in = new BufferedReader(new InputStreamReader(getInputStream()));
        out = new PrintWriter(getOutputStream());
        receiver.init(this);
    }

    private void init(String lang) {
        Log.d(TAG, "init");
        send(lang);
        send("android-kankoku");
    }

    /**
     * PrintWriter records write errors instead of throwing, so send returns normally even when the
     * connection is gone.
     */
    public void send(String message) {
        Log.d(TAG, "Envoie : " + message);
        out.write(message);
        out.println();
        out.flush();
    }

    public void sendAsync(final String sentence) {
        Log.d(TAG, "sendAsync");
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                TaiwaSocket.this.send(sentence);
            }
        });
    }

    private String read() throws IOException {
        String ligne = in.readLine();
        Log.d(TAG, "Reception : " + ligne);
        return ligne;
    }

    public void readAsync() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "readAsyncB : ");
                // isConnected stays true after close(). stop() ends the loop through the failed
                // read it causes, and a null line ends it when the server closes the stream.
                while (isConnected()) {
                    try {
                        String message = read();
                        if (message == null) return;
                        if (message.startsWith("R:")) {
                            receiver.receiveMessage(message.substring(2));
                        } else {
                            // Other lines also lose their first two characters, so "D:abc" arrives
                            // as "abc".
                            receiver.receiveData(message.substring(2));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Only a timeout is waited out; any other error ends the reader.
                        if (isClosed() || !(e instanceof SocketTimeoutException)) break;
                    }
                }
                Log.d(TAG, "End readAsyncB: ");
            }
        }).start();

    }

    public void stop() {
        try {
            close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
