package plus.mcpe.mcpe_plus.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Picture helpers.
 */
public class ImageUtils {

    /**
     * Writes a JPEG copy of srcPath to destPath, scaled down to fit maxWidth x maxHeight.
     */
    public static void compressPicture(String srcPath, String destPath, int maxWidth, int maxHeight, int quality) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcPath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) throw new IOException("Not a picture: " + srcPath);
        options.inSampleSize = 1;
        while (options.outWidth / options.inSampleSize > maxWidth * 2 || options.outHeight / options.inSampleSize > maxHeight * 2)
            options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
        if (bitmap == null) throw new IOException("Not a picture: " + srcPath);
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale < 1f)
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
        FileOutputStream out = new FileOutputStream(destPath);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) throw new IOException("Can't write " + destPath);
        } finally {
            out.close();
        }
    }
}
