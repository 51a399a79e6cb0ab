/*
 * Runs the app's launcher activity through its full Robolectric lifecycle after starting
 * ChatbotServer and FcmServer, lets the main looper run its queued work, then draws the window and
 * any dialog still showing into one bitmap written to target/start.png. The servers are started
 * before the activity is built so whatever the activity contacts during setup is already running.
 */
package start;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import standin.ChatbotServer;
import standin.FcmServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app as Android does, from the manifest's launcher intent, on Robolectric,
 * with the stand-in servers of stubs/ running, and saves a PNG of the screen it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ChatbotServer.start();
        FcmServer.start();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Takes the launcher class from the intent instead of naming it, so the run follows
        // whatever the manifest marks as launcher; with none declared getLaunchIntentForPackage
        // returns null and this line throws.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launch).setup().get();
        // Runs posted work, including database events delivered on the main looper, so the screen
        // drawn below shows their effect.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = activity.getWindow().getDecorView();
        // Needs a laid-out window: a width or height of 0 makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        // A dialog has its own window and is absent from the decor view drawn above, so it is
        // drawn centred by shifting the canvas by half the size difference, e.g. a 400-wide dialog
        // on a 1080-wide screen starts at x 340.
        if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
            View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        // Relative to the working directory; if target does not exist, FileOutputStream throws.
        File png = new File("target/start.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen of the app: " + png);
    }
}
