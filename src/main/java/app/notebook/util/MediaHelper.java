/*
 * Adds and removes gallery rows, keyed by a file path, through the given ContentResolver. Both
 * methods catch and log every exception, so a gallery failure never reaches the caller or
 * interrupts the save or delete around it.
 */
package app.notebook.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.util.Log;

/**
 * Keeps the gallery (MediaStore) in step with the image files of the notebooks.
 */
public class MediaHelper {

    /**
     * Registers the file at path as a JPEG image, so it shows in the gallery.
     */
    public static void addToMediaStore(String path, ContentResolver resolver) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, path);
            // The MIME type is always image/jpeg, whatever the file's extension.
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Log.e("MediaHelper", "" + e.getMessage());
        }
    }

    /**
     * Removes the gallery entry of a deleted file; a path with no entry changes nothing.
     */
    public static void removeFromMediaStore(String path, ContentResolver resolver) {
        try {
            // Matches only rows whose DATA column equals the path exactly; passing the path as a
            // selection argument keeps its characters out of the SQL text.
            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Images.Media.DATA + "=?", new String[]{path});
        } catch (Exception e) {
            Log.e("MediaHelper", "" + e.getMessage());
        }
    }
}
