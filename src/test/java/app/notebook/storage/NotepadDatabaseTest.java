/*
 * Checks NotepadDatabase's name rules through its public methods on a Robolectric application
 * database. It also checks that NotepadDatabaseHelper, used for exports, stores repeated names.
 */
package app.notebook.storage;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules of notepad names: sanitising, validity, unique names on create, renames refusing a taken name;
 * the export database takes more than one notepad.
 */
@RunWith(RobolectricTestRunner.class)
public class NotepadDatabaseTest {

    private final NotepadDatabase db = new NotepadDatabase(RuntimeEnvironment.getApplication());

    @Test
    public void sanitizeStripsTheEightCharactersAndValidMeansUnchanged() {
        // Each of / \ ? . % & # @ is removed while spaces stay, so B/i\o? l.o%g&y# 2@ becomes Bio
        // logy 2.
        assertEquals("Bio logy 2", NotepadDatabase.sanitizeName("B/i\\o? l.o%g&y# 2@"));
        // A name made only of stripped characters sanitises to the empty string.
        assertEquals("", NotepadDatabase.sanitizeName("./?"));
        // Underscore, parentheses and apostrophe are not stripped, so this name passes unchanged.
        assertTrue(db.isValidName("Bio logy_2 (it's)"));
        assertFalse(db.isValidName("Bio.logy"));
        assertFalse(db.isValidName("a/b"));
    }

    @Test
    public void createAndUniqueNameSuffixTheSanitisedName() {
        db.createNotepad("Bio", 2);
        db.createNotepad("Bio", 3);
        // B.io sanitises to Bio, which the first two calls already hold, so it becomes Bio_2; the
        // colours 2, 3 and 4 show which call produced each name.
        db.createNotepad("B.io", 4);
        assertEquals(2, db.getNotepadColor(db.getNotepadId("Bio")));
        assertEquals(3, db.getNotepadColor(db.getNotepadId("Bio_1")));
        assertEquals(4, db.getNotepadColor(db.getNotepadId("Bio_2")));
        // Bi/o sanitises to Bio; with Bio, Bio_1 and Bio_2 taken, the next free suffix is _3.
        assertEquals("Bio_3", db.uniqueName("Bi/o"));
        assertEquals("it's", db.uniqueName("it's"));
        db.createNotepad("it's", 1);
        // addNotepad returns the name it actually stored.
        assertEquals("it's_1", db.addNotepad("it's"));

        Cursor pages = db.getPhotos(db.getNotepadId("Bio_2"));
        assertEquals(1, pages.getCount());
        // A new notepad starts with exactly one page, at order 1.
        assertEquals(1, pages.getInt(pages.getColumnIndex("orderId")));
        pages.close();
    }

    @Test
    public void renameRefusesTakenOrInvalidNames() {
        db.createNotepad("Biology", 0);
        db.createNotepad("Chemistry", 0);
        int id = db.getNotepadId("Biology");
        // Both refusals leave the id mapped to Biology, as the next assertion checks.
        assertFalse(db.renameNotepad(id, "Chemistry"));
        assertFalse(db.renameNotepad(id, "Bio.logy"));
        assertEquals(id, db.getNotepadId("Biology"));
        assertTrue(db.renameNotepad(id, "Botany's"));
        assertEquals(id, db.getNotepadId("Botany's"));
        // -1 means no notepad has that name.
        assertEquals(-1, db.getNotepadId("Biology"));
    }

    @Test
    public void exportDatabaseTakesASecondNotepad() {
        NotepadDatabaseHelper export = new NotepadDatabaseHelper(RuntimeEnvironment.getApplication());
        export.addNotepad("Bio", 2);
        // The export helper also suffixes a repeated name instead of failing on the second insert.
        export.addNotepad("Bio", 3);
        assertEquals(2, export.getNotepadColor(export.getNotepadId("Bio")));
        assertEquals(3, export.getNotepadColor(export.getNotepadId("Bio_1")));
    }
}
