/*
 * Encodes a solid red ARGB_8888 bitmap of the given size as PNG at quality 100, giving real image
 * bytes for picker results and storage.
 */
package hima.app.alpaga.kankoku;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

/** Pictures as a user's device holds them. */
public final class Images {

    public static byte[] png(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
