package storage;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads and writes the app's files (actor logos, banners, the saved JSON lists), all in
 * context.getFilesDir(). A save replaces any file of the same name.
 */
public final class LogoStore {

    /** Set by the activities when they start, for the code that holds no context. */
    public static Context appContext;

    public static void saveFile(Context context, byte[] data, String name) {
        save(context, name, out -> out.write(data));
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String name) {
        save(context, name, out -> bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out));
    }

    /** Saves the text as UTF-8; false when the file could not be written. */
    public static boolean saveToFile(Context context, String text, String name) {
        return save(context, name, out -> out.write(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The file's bytes, or null when it is missing or unreadable. */
    public static byte[] readBytes(Context context, String name) {
        try {
            return read(context, name);
        } catch (IOException e) {
            return null;
        }
    }

    /** The file's text (UTF-8). A missing file throws an IOException. */
    public static String readFile(Context context, String name) throws IOException {
        return new String(read(context, name), StandardCharsets.UTF_8);
    }

    private interface Content {
        void writeTo(OutputStream out) throws IOException;
    }

    private static boolean save(Context context, String name, Content content) {
        try (FileOutputStream fos = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            content.writeTo(fos);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static byte[] read(Context context, String name) throws IOException {
        return Files.readAllBytes(new File(context.getFilesDir(), name).toPath());
    }
}
