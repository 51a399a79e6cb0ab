package standin;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the device's microphone, as a Robolectric shadow of MediaRecorder (named in
 * src/test/resources/robolectric.properties): a recording that stops leaves its own bytes in its
 * output file. One recorder at a time holds the microphone, from start until stop or release; a
 * start while another holds it fails.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    private static Microphone holder;

    @Implementation
    @Override
    protected void start() {
        if (holder != null) throw new RuntimeException("start failed: the microphone is in use");
        super.start();
        holder = this;
    }

    @Implementation
    @Override
    protected void release() {
        super.release();
        if (holder == this) holder = null;
    }

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        holder = null;
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(("voice " + System.nanoTime()).getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
