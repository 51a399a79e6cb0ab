package hima.app.alpaga.kankoku.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

public class ImageTool {

    /**
     * Decodes the image behind the uri, scaled down so that its longer side is at most size. Gives
     * null when it can't be decoded.
     */
    public static Bitmap reduce(Context context, Uri uri, int size) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) return null;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        if (bitmap == null) return null;
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longer <= size) return bitmap;
        return Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * size / longer, bitmap.getHeight() * size / longer, true);
    }
}
