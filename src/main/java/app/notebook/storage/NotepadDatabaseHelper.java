/*
 * Builds a standalone SQLite database of notepads and their photos for moving them in or out as a
 * file. allNotepads holds each notepad's name and color; photos holds one row per photo, keyed by
 * notepadId and sorted by orderId. Constructing the helper drops and recreates both tables, so
 * each new instance starts empty. Callers then add rows and copy the file out with exportDatabase,
 * or copy a file in with importDatabase and read it with the query and getter methods. SQL is
 * built by concatenation, with single quotes in text values doubled.
 */
package app.notebook.storage;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import app.util.ImageUtil;

import java.io.File;

public class NotepadDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * This path is static, so the latest construction sets it for every instance, and
	 * getDatabaseFile reads it.
	 */
	private static String databasePath = "";

	// the tables are dropped and created again each time this object is constructed
	public NotepadDatabaseHelper(Context context) {

		super(context, "exportedNotepadDatabase.db", null, 1);

		String dataPackage = Build.VERSION.SDK_INT >= 17 ? context.getApplicationInfo().dataDir : "/data/data/" + context.getPackageName();
		// The path must point where SQLiteOpenHelper keeps "exportedNotepadDatabase.db", because
		// export and import copy the file by this path.
		databasePath = dataPackage + "/databases/";

		createTables();

	}

	// private functions---------------------------------------------------------------------------
	//

	private String quoteInt (int i) {

		return "'" + String.valueOf(i) + "'";

	}

	private String quoteLong (long l) {

		return "'" + String.valueOf(l) + "'";

	}

	private String quoteString (String s) {

		return "'" + escapeQuotes(s) + "'";

	}

	/**
	 * Removes path separators and the characters ? . % & # @. For example, "a.b/c" becomes "abc".
	 */
	public static String sanitizeFileName (String name) {

		return(name.replace("/", "").replace("\\", "").replace("?", "").replace(".", "").replace("%", "").replace("&", "").replace("#", "").replace("@", ""));

	}

	/**
	 * Returns a cursor on the first matching row, or null when no row matches or the query fails.
	 * The caller must close it.
	 */
	private Cursor queryNotepadByName (String name) {
		
		String sql = "SELECT * FROM allNotepads where notepad=" + quoteString(name);
		Cursor ret = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			ret = db.rawQuery(sql,null);
			if (ret != null) {
				if (!ret.moveToNext()) {
					ret.close();
					ret = null;
				}
			}
			db.close();
		} catch (Exception ex) {
			return(null);
		}
		return(ret);
		
	}

	// public functions----------------------------------------------------------------------------
	//

	public String escapeQuotes(String sql) {

		// Doubling each single quote keeps a value inside its SQL string literal: it's becomes
		// 'it''s' once quoted.
		return(sql.replace("'", "''"));

	}

	/**
	 * A failed copy is swallowed, so the caller isn't told when the export file wasn't written.
	 */
	public void exportDatabase (File exportFile) {

		File sourceFile = getDatabaseFile();

		try {
			ImageUtil.copyFile(sourceFile, exportFile);
		} catch (Exception ignored) {
		}

	}

	/**
	 * Returns true only when allNotepads has at least one row; a failed query counts as none.
	 */
	public boolean hasNotepads () {

		try {
			Cursor c = queryAllNotepads();
			if (c == null) return(false);
			if (c.getCount() == 0) {
				c.close();
				return(false);
			} else {
				c.close();
				return(true);
			}
		} catch (Exception ex) {
			return(false);
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {


	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


	}

	/**
	 * Dropping before creating discards all earlier rows. The schema here must stay the same as
	 * the one in onCreate.
	 */
	public void createTables () {

		SQLiteDatabase db = null;
		db = this.getWritableDatabase();

		db.execSQL("DROP TABLE IF EXISTS allNotepads;");
		db.execSQL("DROP TABLE IF EXISTS photos;");

		db.execSQL("CREATE TABLE allNotepads (_id INTEGER PRIMARY KEY,notepad TEXT, notepadColor integer);");
		db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY, notepadId integer, orderId integer, photoDate integer, photoPath Text, textAbove TEXT, drawPath Text);");

	}

	/**
	 * SQLiteOpenHelper runs this only when the database file is first created.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		db.execSQL("CREATE TABLE allNotepads (_id INTEGER PRIMARY KEY,notepad TEXT, notepadColor integer);");
		db.execSQL("CREATE TABLE photos (_id INTEGER PRIMARY KEY, notepadId integer, orderId integer, photoDate integer, photoPath Text, textAbove TEXT, drawPath Text);");

	}

	/**
	 * Rows come sorted by name, with the cursor already on the first one. The result is null on
	 * error.
	 */
	public Cursor queryAllNotepads () {

		String	sql = "SELECT * FROM allNotepads order by notepad";
		Cursor ret = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			ret = db.rawQuery(sql,null);
			if (ret != null) {
				ret.moveToNext();
			}
			db.close();
		} catch (Exception ex) {
			return(null);
		}
		return(ret);

	}

	public Cursor queryPhotos (int notepadId) {

		// notepadId is compared with a quoted value, but SQLite applies the column's integer
		// affinity to it, so '5' matches 5.
		String sql = "SELECT * FROM photos where notepadId ='" + String.valueOf(notepadId) + "' order by " + "photos.orderId";
		Cursor ret = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			ret = db.rawQuery(sql,null);
			if (ret != null) {
				ret.moveToNext();
			}
			db.close();
		} catch (Exception ex) {
			return(null);
		}
		return(ret);

	}

	public File getDatabaseFile () {

		return (new File(databasePath + "exportedNotepadDatabase.db"));

	}

	/**
	 * Reads notepadColor from row _id and raises negative values to 0. A missing row throws on
	 * getInt, which the catch turns into 0.
	 */
	public int getNotepadColor (int _id)
	{
		String	sql = "Select * from allNotepads where _id=" + String.valueOf(_id);
		Cursor c = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			c = db.rawQuery(sql,null);
			if (c != null) {
				c.moveToNext();
			}
			db.close();
			int pos = c.getColumnIndex("notepadColor");
			int ret = c.getInt(pos);
			if (ret < 0) ret = 0;
			c.close();
			return(ret);
		} catch (Exception ex) {
			return(0);
		}
	}

	/**
	 * Returns -1 when no notepad has exactly this name or the query fails.
	 */
	public int getNotepadId (String notepadName) {

		String sql = "SELECT * FROM allNotepads where notepad=" + quoteString(notepadName);
		Cursor ret = null;
		int retVal = -1;
		try {
			SQLiteDatabase db = getReadableDatabase();
			ret = db.rawQuery(sql,null);
			if (ret != null && ret.moveToNext()) {
				int idCol = ret.getColumnIndex("_id");
				retVal = ret.getInt(idCol);
			}
			db.close();
			ret.close();
		} catch (Exception ex) {
			return(-1);
		}
		return(retVal);

	}

	/**
	 * Returns an empty string when no row has this _id or the query fails.
	 */
	public String getNotepadName (int _id)
	{
		String	sql = "SELECT * FROM allNotepads where _id=" + String.valueOf(_id);
		Cursor ret = null;
		try {
			SQLiteDatabase db = getReadableDatabase();
			ret = db.rawQuery(sql,null);
			String notepadName = "";
			if (ret != null && ret.moveToNext()) {
				int namePos = ret.getColumnIndex("notepad");
				notepadName = ret.getString(namePos);
			}
			db.close();
			ret.close();
			return(notepadName);
		} catch (Exception ex) {
			return("");
		}
	}

	/**
	 * This replaces the database file. Call it after constructing the helper, since the
	 * constructor's createTables empties the tables.
	 */
	public void importDatabase (File sourceFile) {

		File dbFile = getDatabaseFile();

		try {
			ImageUtil.copyFile(sourceFile, dbFile);
		} catch (Exception ignored) {
		}

	}

	public void addNotepad (String name, int color) {

		// check for existing notepad with this name: if found, append "_1" or some other suffix until unique name is found
		int i = 1;
		String testName = sanitizeFileName(name);
		Cursor found;
		while ((found = queryNotepadByName(testName)) != null) {
			found.close();
			// The suffix always goes on the sanitized base, not on the last try. "Math" with
			// "Math" and "Math_1" taken ends as "Math_2".
			testName = sanitizeFileName(name) + "_" + String.valueOf(i);
			i++;
		}
		name = testName;

		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("INSERT INTO allNotepads (notepad,notepadColor) VALUES (" + quoteString(name) + "," + quoteInt(color) + ")");
		db.close();

	}

	public void addPhoto (int notepadId, String orderId, long photoDate, String photoPath, String drawPath, String textAbove) {

		SQLiteDatabase db = this.getWritableDatabase();
		// orderId arrives as text and quoteInt and quoteLong quote numbers too. Integer column
		// affinity stores them as numbers, so queryPhotos sorts orderId numerically.
		String sql = "INSERT INTO photos (notepadId,orderId,photoDate,photoPath,drawPath,textAbove) VALUES " + "(" + quoteInt(notepadId) + "," + quoteString(orderId) + "," + quoteLong(photoDate) + "," + quoteString(photoPath) + "," + quoteString (drawPath) + "," + quoteString(textAbove) + ");";
		db.execSQL(sql);
		db.close();

	}

}
