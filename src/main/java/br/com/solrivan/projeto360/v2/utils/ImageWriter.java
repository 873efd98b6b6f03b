/*
 * Writes bitmaps as JPEG files in a Projeto360 folder of external storage, one file per name, and
 * reports whether and where such a file is. Every path comes from fileFor, so save, existence
 * check and path lookup agree on the same file. removeImage takes a full path instead of a name.
 */
package br.com.solrivan.projeto360.v2.utils;

import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Keeps downloaded panoramas as JPEG files named by image id in the app's folder on external
 * storage.
 */
public class ImageWriter {

    private static File fileFor(String name) {
        return new File(new File(Environment.getExternalStorageDirectory(), "Projeto360"), name + ".jpg");
    }

    /**
     * Returns the saved file's path, or null when it could not be written.
     */
    public static String saveToSdCard(Bitmap bitmap, String name) {
        File file = fileFor(name);
        // The result of mkdirs is ignored. If the folder can't be made, for example because a
        // plain file has its name, opening the stream fails and null is returned.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 100; if compress returns false, the result is also null.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out) ? file.getAbsolutePath() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean checkifImageExists(String name) {
        return fileFor(name).exists();
    }

    public static String getExistentFile(String name) {
        // Builds the path whether or not the file exists, so callers check checkifImageExists
        // first.
        return fileFor(name).getAbsolutePath();
    }

    public static void removeImage(String path) {
        new File(path).delete();
    }
}
