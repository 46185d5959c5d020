/*
 * Stores notepads and their photo pages in a local SQLite database with two tables: allNotepads
 * holds a name and color per notepad, and photos holds one row per page, tied to a notepad by
 * notepadId and placed within it by orderId. Apart from the open-helper callbacks, each method
 * that touches the database opens it, builds its SQL by concatenating values wrapped by the quote
 * helpers, and closes it before returning. addPhoto and addPhotoWithDate shift an occupied orderId
 * and everything above it up by one before inserting. New notepad names are sanitized and, when
 * taken, suffixed with _1, _2 and so on until free.
 */
package app.notebook.storage;

import app.util.DateUtil;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class NotepadDatabase extends SQLiteOpenHelper {
    public NotepadDatabase(Context context) {
        // Opens notepadDatabase.db at schema version 10; a file with a lower version goes through
        // onUpgrade, one with a higher version through onDowngrade.
        super(context, "notepadDatabase.db", null, 10);
    }

    /**
     * Quotes the number so it enters SQL as a text literal; SQLite's type affinity turns a numeric
     * string back into a number for an INTEGER column.
     */
    private String quoteInt(int value) {
        return "'" + String.valueOf(value) + "'";
    }

    private String quoteLong(long value) {
        return "'" + String.valueOf(value) + "'";
    }

    /**
     * Doubles embedded single quotes before wrapping, so it's becomes 'it''s'; a null value throws
     * inside escapeQuotes.
     */
    private String quoteText(String value) {
        return "'" + escapeQuotes(value) + "'";
    }

    /**
     * Strips every / \ ? . % & # and @ character, so "a/b.c" becomes "abc"; all other characters,
     * spaces and single quotes included, pass through unchanged, and a null name throws.
     */
    public static String sanitizeName(String name) {
        return name.replace("/", "")
                .replace("\\", "")
                .replace("?", "")
                .replace(".", "")
                .replace("%", "")
                .replace("&", "")
                .replace("#", "")
                .replace("@", "");
    }

    // returns null when no notepad with this name exists
    private Cursor findNotepadCursor(String notepad) {
        // A non-null result is already positioned on the first matching row and must be closed by
        // the caller; an exception also yields null.
        String sql = "SELECT * FROM allNotepads where notepad=" + quoteText(notepad);
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            // An empty result is closed here so that null alone means no match.
            if (cursor != null && !cursor.moveToNext()) {
                cursor.close();
                cursor = null;
            }
            db.close();
            return cursor;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the _id of the first notepad with exactly this name, or -1 when none matches or the
     * query throws.
     */
    public int getNotepadId(String notepadName) {
        String sql = "SELECT * FROM allNotepads where notepad=" + quoteText(notepadName);
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            int notepadId = -1;
            if (cursor != null && cursor.moveToNext()) {
                notepadId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
            db.close();
            cursor.close();
            return notepadId;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads photoDate of the page with this _id; when no row exists the cursor sits past the end,
     * getLong throws, and the catch returns 0.
     */
    public Long getPhotoDate(int photoId) {
        String sql = "Select * from photos where _id=" + String.valueOf(photoId);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToNext();
            }
            db.close();
            Long photoDate = cursor.getLong(cursor.getColumnIndex("photoDate"));
            cursor.close();
            return photoDate;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return (long) 0;
        }
    }

    /**
     * Same lookup as getPhotoDate but for textAbove; a missing row or any failure returns an empty
     * string.
     */
    public String getPhotoText(int photoId) {
        String sql = "Select * from photos where _id=" + String.valueOf(photoId);
        Cursor cursor = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToNext();
            }
            db.close();
            String text = cursor.getString(cursor.getColumnIndex("textAbove"));
            cursor.close();
            return text;
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            return "";
        }
    }

    /**
     * Inserts an empty page (no photo file, no text) at orderId. If the slot is taken, every page
     * at orderId or above moves up by one first: pages at 1,2,3 with orderId 2 become 1,3,4 and
     * the new page takes 2.
     */
    public void addPhoto(int notepadId, int orderId, String date) {
        if (hasPhotoAtOrder(notepadId, orderId)) {
            shiftPhotoOrder(notepadId, orderId, 1);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT INTO photos (notepadId,orderId,photoDate,photoPath,textAbove) VALUES ("
                + quoteInt(notepadId) + "," + quoteInt(orderId) + "," + quoteText(date) + ",'','')");
        db.close();
    }

    /**
     * Creates a notepad with color 0 under the free sanitized name from uniqueName and returns the
     * name actually stored, which may differ from the argument.
     */
    public String addNotepad(String notepad) {
        String uniqueName = uniqueName(notepad);
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT INTO allNotepads (notepad,notepadColor) VALUES ("
                + quoteText(uniqueName) + "," + quoteInt(0) + ")");
        db.close();
        return uniqueName;
    }

    public void createNotepad(String notepad, int notebookColor) {
        int n = 1;
        String sanitized = sanitizeName(notepad);
        Cursor found;
        // Each pass retries the sanitized base with the next suffix: "Trip" taken gives "Trip_1",
        // then "Trip_2", and so on.
        while ((found = findNotepadCursor(sanitized)) != null) {
            found.close();
            sanitized = sanitizeName(notepad) + "_" + String.valueOf(n);
            n++;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT INTO allNotepads (notepad,notepadColor) VALUES ("
                + quoteText(sanitized) + "," + quoteInt(notebookColor) + ")");
        db.close();
        // Looks the new row up by the name the loop made unique, then seeds the notepad with one
        // empty page at order 1 dated now.
        addPhoto(getNotepadId(sanitized), 1, DateUtil.nowMillis());
    }

    /**
     * Like addPhoto, but with a numeric date and a photo file name that PhotoList later resolves
     * inside the notepad's folder.
     */
    public void addPhotoWithDate(int notepadId, int orderId, long date, String photoPath) {
        if (hasPhotoAtOrder(notepadId, orderId)) {
            shiftPhotoOrder(notepadId, orderId, 1);
        }
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT INTO photos (notepadId,orderId,photoDate,photoPath,textAbove) VALUES ("
                + quoteInt(notepadId) + "," + quoteInt(orderId) + "," + quoteLong(date) + "," + quoteText(photoPath) + ",'');");
        db.close();
    }

    /**
     * Inserts the page exactly as given with no occupancy check or shifting, so the caller must
     * supply a free orderId; orderId and date arrive as strings and are stored quoted.
     */
    public void addPhotoWithDraw(int notepadId, String orderId, String date, String photoPath, String drawPath, String text) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("INSERT INTO photos (notepadId,orderId,photoDate,photoPath,drawPath,textAbove) VALUES ("
                + quoteInt(notepadId) + "," + quoteText(orderId) + "," + quoteText(date)
                + "," + quoteText(photoPath) + "," + quoteText(drawPath) + "," + quoteText(text) + ");");
        db.close();
    }

    /**
     * True only when the name contains none of the characters sanitizeName removes.
     */
    public Boolean isValidName(String name) {
        return name.equals(sanitizeName(name));
    }

    /**
     * Removes the notepad's pages before its own row; only database rows are deleted, no files.
     */
    public void deleteNotepad(int notepadId) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE from photos where notepadId=" + String.valueOf(notepadId));
        db.execSQL("DELETE from allNotepads where _id=" + String.valueOf(notepadId));
        db.close();
    }

    public void deletePhoto(int photoId) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE from photos where _id=" + String.valueOf(photoId));
        db.close();
    }

    public String escapeQuotes(String s) {
        return s.replace("'", "''");
    }

    /**
     * photoIdA receives orderA and photoIdB receives orderB, though orderB comes first in the
     * signature: with A at 2 and B at 5, swapPhotoOrder(A, B, 2, 5) puts A at 5 and B at 2.
     */
    public void swapPhotoOrder(int photoIdA, int photoIdB, int orderB, int orderA) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE photos set orderId = '" + String.valueOf(orderA) + "' where _id=" + String.valueOf(photoIdA));
        db.execSQL("UPDATE photos set orderId = '" + String.valueOf(orderB) + "' where _id=" + String.valueOf(photoIdB));
        db.close();
    }

    public void updateNotepadColor(int notepadId, int color) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE allNotepads set notepadColor = '" + String.valueOf(color) + "' where _id=" + String.valueOf(notepadId));
        db.close();
    }

    public void updateDrawPath(int photoId, String drawPath) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE photos set drawPath = " + quoteText(drawPath) + " where _id=" + String.valueOf(photoId));
        db.close();
    }

    /**
     * One UPDATE adds delta to every page of the notepad at or above fromOrder; delta -1 with
     * fromOrder 4 turns orders 4,5 into 3,4.
     */
    public void shiftPhotoOrder(int notepadId, int fromOrder, int delta) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE photos set orderId = orderId + " + String.valueOf(delta)
                + " where notepadId=" + String.valueOf(notepadId)
                + " and orderId >= " + String.valueOf(fromOrder));
        db.close();
    }

    public void updatePhotoPath(int photoId, String photoPath) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE photos set photoPath = " + quoteText(photoPath) + " where _id=" + String.valueOf(photoId));
        db.close();
    }

    public void updateNotepadColorText(int notepadId, String color) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE allNotepads set notepadColor = " + quoteText(String.valueOf(color)) + " where _id=" + String.valueOf(notepadId));
        db.close();
    }

    /**
     * Returns false without writing when the name contains a character sanitizeName strips or any
     * notepad already uses it, which includes renaming a notepad to its current name.
     */
    public Boolean renameNotepad(int notepadId, String notepadName) {
        if (!isValidName(notepadName)) {
            return false;
        }
        Cursor taken = findNotepadCursor(notepadName);
        if (taken != null) {
            taken.close();
            return false;
        }
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE allNotepads set notepad = " + quoteText(notepadName) + " where _id=" + quoteInt(notepadId));
        db.close();
        return true;
    }

    public void updatePhotoText(int photoId, String text) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE photos set textAbove = " + quoteText(text) + " where _id=" + String.valueOf(photoId));
        db.close();
    }

    /**
     * photoDate is unboxed for quoteLong, so a null value throws before any SQL runs.
     */
    public void updatePhotoDate(int photoId, Long photoDate) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("UPDATE photos set photoDate = " + quoteLong(photoDate) + " where _id=" + String.valueOf(photoId));
        db.close();
    }

    /**
     * True when at least one page of the notepad sits at orderId; a failed query also returns
     * false.
     */
    public Boolean hasPhotoAtOrder(int notepadId, int orderId) {
        String sql = "Select * from photos where orderId=" + String.valueOf(orderId)
                + " and notepadId=" + String.valueOf(notepadId);
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            Boolean result = false;
            if (cursor != null) {
                cursor.moveToNext();
                result = cursor.getCount() != 0;
            }
            db.close();
            cursor.close();
            return result;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when no database file exists yet and creates both tables at the current
        // schema, drawPath included.
        db.execSQL("CREATE TABLE allNotepads (_id INTEGER PRIMARY KEY,notepad TEXT, notepadColor integer);");
        db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY, notepadId integer, orderId integer, "
                + "photoDate integer, photoPath Text, textAbove TEXT, drawPath Text);");
    }

    /**
     * The empty body keeps a newer database file as it is, where SQLiteOpenHelper's default would
     * throw on a downgrade.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            // Every upgrade step runs this same ALTER; on a table that already has drawPath it
            // throws, and the error is logged and passed over.
            db.execSQL("ALTER TABLE photos ADD COLUMN drawPath Text default '';");
        } catch (Exception e) {
            Log.e("UpgradeError", e.getMessage());
        }
    }

    /**
     * Returns a cursor over all notepads sorted by name, already moved to the first row, or null
     * on failure; the caller closes it.
     */
    public Cursor getAllNotepads() {
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT * FROM allNotepads order by notepad", null);
            if (cursor != null) {
                cursor.moveToNext();
            }
            db.close();
            return cursor;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The cursor is pre-moved to the first row, but PhotoList's constructor calls moveToFirst
     * itself, so no page is skipped there.
     */
    public Cursor getPhotos(int notepadId) {
        String sql = "SELECT * FROM photos where notepadId ='" + String.valueOf(notepadId) + "' order by photos.orderId";
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToNext();
            }
            db.close();
            return cursor;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the sanitized base when no notepad has it, otherwise the first free base_n counting
     * n from 1; only sanitized candidates are ever checked.
     */
    public String uniqueName(String base) {
        int n = 1;
        String sanitized = sanitizeName(base);
        Cursor found;
        while ((found = findNotepadCursor(sanitized)) != null) {
            found.close();
            sanitized = sanitizeName(base) + "_" + String.valueOf(n);
            n++;
        }
        return sanitized;
    }

    /**
     * Highest orderId in the notepad; a notepad with no pages yields a NULL maximum, and any
     * failure returns 0.
     */
    public int getMaxOrder(int notepadId) {
        String sql = "SELECT Max(OrderId) AS maxId FROM photos where notepadId='" + String.valueOf(notepadId) + "';";
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToNext();
            }
            db.close();
            int maxId = cursor.getInt(cursor.getColumnIndex("maxId"));
            cursor.close();
            return maxId;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Negative stored values are clamped to 0, and a missing notepad or any failure also returns
     * 0.
     */
    public int getNotepadColor(int notepadId) {
        String sql = "Select * from allNotepads where _id=" + String.valueOf(notepadId);
        try {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor != null) {
                cursor.moveToNext();
            }
            db.close();
            int color = cursor.getInt(cursor.getColumnIndex("notepadColor"));
            if (color < 0) {
                color = 0;
            }
            cursor.close();
            return color;
        } catch (Exception e) {
            return 0;
        }
    }
}
