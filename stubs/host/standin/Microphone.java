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
 * output file.
 */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {

    @Implementation
    @Override
    protected void stop() {
        super.stop();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(("voice " + System.nanoTime()).getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
