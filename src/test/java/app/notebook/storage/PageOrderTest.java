/*
 * Builds two notepads, appends and inserts pages by order, then reads each notepad back as
 * "order:photoPath" strings. This checks that an insert shifts only the later pages of the same
 * notepad and keeps the orders running from 1 without gaps.
 */
package app.notebook.storage;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** Page order: an insert at a taken order pushes that page and the later ones of that notepad only. */
@RunWith(RobolectricTestRunner.class)
public class PageOrderTest {

    @Test
    public void insertsKeepOrdersUniqueAndContiguous() {
        NotepadDatabase db = new NotepadDatabase(RuntimeEnvironment.getApplication());
        db.createNotepad("A", 0);
        db.createNotepad("B", 0);
        int a = db.getNotepadId("A");
        int b = db.getNotepadId("B");
        // Each notepad starts with page 1, so these two calls append x.jpg at 2 and y.jpg at 3.
        db.addPhotoWithDate(a, db.getMaxOrder(a) + 1, 0L, "x.jpg");
        db.addPhotoWithDate(a, db.getMaxOrder(a) + 1, 0L, "y.jpg");
        // Puts other.jpg at order 2 in notepad B, where that order is taken by nothing else.
        db.addPhotoWithDate(b, 2, 0L, "other.jpg");

        // Order 2 in A belongs to x.jpg, so new.jpg takes 2 and x.jpg and y.jpg move to 3 and 4.
        db.addPhotoWithDate(a, 2, 0L, "new.jpg");
        // A page inserted at order 1 pushes all of A up by one again, giving five pages, while B's
        // other.jpg stays at 2.
        db.addPhoto(a, 1, "0");
        assertEquals(Arrays.asList("1:", "2:", "3:new.jpg", "4:x.jpg", "5:y.jpg"), pages(db, a));
        assertEquals(Arrays.asList("1:", "2:other.jpg"), pages(db, b));
        assertEquals(5, db.getMaxOrder(a));
    }

    private static ArrayList<String> pages(NotepadDatabase db, int notepadId) {
        ArrayList<String> pages = new ArrayList<>();
        Cursor cursor = db.getPhotos(notepadId);
        for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            pages.add(cursor.getInt(cursor.getColumnIndex("orderId")) + ":" + cursor.getString(cursor.getColumnIndex("photoPath")));
        }
        cursor.close();
        return pages;
    }
}
