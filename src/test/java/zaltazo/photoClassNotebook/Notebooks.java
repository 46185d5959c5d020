/*
 * Builds fixture notepads through the app's own NotepadDatabase and writes real image files into
 * each notepad's folder, so tests see the same rows and files the app would make. create relies on
 * createNotepad adding a first page row. It fills that row for page 1 and appends a row for each
 * later page. image is the shared helper that writes a plain one-colour bitmap.
 * forgetFileProviderRoots clears FileProvider's static root cache between tests.
 */
package zaltazo.photoClassNotebook;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import app.notebook.storage.NotepadDatabase;
import app.util.DateUtil;
import config.AppConfig;

/** Test data: notepads made through the app's own database, with real page files in their folder. */
public final class Notebooks {

    /**
     * Creates notepad {@code name} with pages 1..pages: photo{i}.jpg, draw{i}.png when drawings,
     * and the note "note {i}". Returns its id.
     */
    public static int create(Context context, String name, int color, int pages, boolean drawings) {
        NotepadDatabase db = new NotepadDatabase(context);
        db.createNotepad(name, color);
        // The id is looked up by name, so the name must be unique among notepads in the database.
        int id = db.getNotepadId(name);
        File dir = new File(AppConfig.getNotepadPath(name));
        dir.mkdirs();
        // This cursor is read at once without moveToFirst, the same way other tests here read
        // getPhotos, so it is used on the first page row that createNotepad made.
        Cursor first = db.getPhotos(id);
        int firstId = first.getInt(first.getColumnIndex("_id"));
        first.close();
        for (int i = 1; i <= pages; i++) {
            String photo = "photo" + i + ".jpg";
            String draw = drawings ? "draw" + i + ".png" : "";
            // The red channel changes per page so the photos differ: page 1 gets 40, page 3 gets
            // 120, and page 7 gets 280 % 256 = 24.
            image(new File(dir, photo), Color.rgb(40 * i % 256, 90, 160), Bitmap.CompressFormat.JPEG);
            if (drawings) image(new File(dir, draw), Color.RED, Bitmap.CompressFormat.PNG);
            // Page 1 reuses the row that createNotepad already made rather than adding a second
            // one. Without this the notepad would keep a leading empty page.
            if (i == 1) {
                db.updatePhotoPath(firstId, photo);
                db.updateDrawPath(firstId, draw);
                db.updatePhotoText(firstId, "note 1");
            } else {
                // Later pages are appended with their photo, drawing and note in one call. With no
                // drawings the draw path is the empty string.
                db.addPhotoWithDraw(id, String.valueOf(i), DateUtil.nowMillis(), photo, draw, "note " + i);
            }
        }
        return id;
    }

    /** Writes a small image of one colour. */
    public static File image(File file, int color, Bitmap.CompressFormat format) {
        // A tiny 60 by 80 image keeps writing and decoding fast. Only its colour matters to the
        // tests.
        Bitmap bitmap = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // Creates missing folders so callers can write straight into a notepad folder that does
        // not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality of 90 matters only for JPEG, since PNG is lossless and ignores it. Any
            // write failure is rethrown unchecked so the test fails at once.
            bitmap.compress(format, 90, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return file;
    }

    /**
     * FileProvider keeps the roots it parsed in a static map, while each test has new data folders:
     * a test that shares files forgets those of earlier tests first.
     */
    public static void forgetFileProviderRoots() {
        try {
            // The cache is reached by its private field name, so this depends on the field layout
            // of the androidx FileProvider class in use.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds only static helpers, so the class cannot be instantiated.
     */
    private Notebooks() {
    }
}
