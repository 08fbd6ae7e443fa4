package storage;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes the app's files (actor logos, banners, the saved JSON lists), all in
 * context.getFilesDir(). A save replaces any file of the same name.
 */
public final class LogoStore {

    /** Set by the activities when they start, for the code that holds no context. */
    public static Context appContext;

    public static void saveFile(Context context, byte[] data, String name) {
        try {
            FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            fos.write(data);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String name) {
        try {
            FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Saves the text as UTF-8; false when the file could not be written. */
    public static boolean saveToFile(Context context, String text, String name) {
        try {
            FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE);
            fos.write(text.getBytes(StandardCharsets.UTF_8));
            fos.close();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** The file's bytes, or null when it is missing or unreadable. */
    public static byte[] readBytes(Context context, String name) {
        try {
            return read(context, name);
        } catch (IOException e) {
            return null;
        }
    }

    /** The file's text (UTF-8). A missing file throws FileNotFoundException. */
    public static String readFile(Context context, String name) throws IOException {
        return new String(read(context, name), StandardCharsets.UTF_8);
    }

    private static byte[] read(Context context, String name) throws IOException {
        FileInputStream fis = context.openFileInput(name);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        try {
            while ((n = fis.read(buffer)) > 0) {
                bos.write(buffer, 0, n);
            }
        } finally {
            fis.close();
        }
        return bos.toByteArray();
    }
}
