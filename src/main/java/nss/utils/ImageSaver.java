/*
 * Saves a bitmap under Pictures/Screenshots and picks the storage route by API level. On Android Q
 * and later it inserts a MediaStore entry and writes through the returned URI. Earlier versions
 * write a file straight into the public Pictures directory and ask the media scanner to index it.
 * Both routes compress at quality 100 and show a toast with the file name on success, or with the
 * exception message on IOException.
 */
package nss.utils;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageSaver {
    /**
     * Any format other than JPEG or PNG is reported as image/webp.
     */
    private static String mimeTypeOf(Bitmap.CompressFormat fmt) {
        if (fmt == Bitmap.CompressFormat.JPEG) return "image/jpeg";
        if (fmt == Bitmap.CompressFormat.PNG) return "image/png";
        return "image/webp";
    }

    public static void saveBitmap(Context context, Bitmap bitmap) {
        // The name is Screenshot_ plus the current epoch milliseconds with a .png extension, and
        // PNG is passed as the format so the extension matches.
        String filename = "Screenshot_" + System.currentTimeMillis() + ".png";
        saveBitmap(context, bitmap, filename, Bitmap.CompressFormat.PNG);
    }

    private static void saveBitmapToMediaStorePreQ(Context context, Bitmap bitmap, String fileName, Bitmap.CompressFormat fmt) {
        File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File saveDir = new File(picturesDir, "Screenshots");

        if (!saveDir.exists()) {
            // The mkdirs result is not checked. If the directory still does not exist, the
            // FileOutputStream constructor throws an IOException, which the catch below reports.
            saveDir.mkdirs();
        }

        File imageFile = new File(saveDir, fileName);

        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            // The boolean that compress returns is ignored, so the success toast shows whenever no
            // IOException is thrown.
            bitmap.compress(fmt, 100, fos);
            Toast.makeText(context, "Snap(9) :" + fileName, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Snap(9) fail:" + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Runs whether or not the write succeeded, with no MIME type and no completion callback.
        MediaScannerConnection.scanFile(context,
                new String[]{imageFile.getAbsolutePath()},
                null,
                null);
    }

    private static void saveBitmapToMediaStoreQ(Context context, Bitmap bitmap, String fileName, Bitmap.CompressFormat fmt) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeTypeOf(fmt));
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Screenshots");
        ContentResolver resolver = context.getContentResolver();
        Uri imageUri = null;
        OutputStream fos = null;

        try {
            imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means no entry was created. The method returns silently with no toast,
            // and finally still runs with fos null.
            if (imageUri == null) return;
            fos = resolver.openOutputStream(imageUri);
            bitmap.compress(fmt, 100, fos);
            Toast.makeText(context, "Snap :" + fileName, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, "Snap fail :" + e.getMessage(), Toast.LENGTH_SHORT).show();
        } finally {
            if (fos != null) try {
                fos.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String fileName, Bitmap.CompressFormat fmt) {
        // A null context or bitmap makes the call a no-op; fileName and fmt are passed on
        // unchecked.
        if (context == null || bitmap == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveBitmapToMediaStoreQ(context, bitmap, fileName, fmt);
        } else {
            saveBitmapToMediaStorePreQ(context, bitmap, fileName, fmt);
        }
    }
}
