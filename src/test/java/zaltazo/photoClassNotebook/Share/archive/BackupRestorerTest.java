/*
 * Checks how BackupRestorer reads a notebook .class zip. A zip is refused when it has no database
 * or no notepad, and entries that lead outside the new folder are not written. A restored notepad
 * gets the next free name, and a file name shared by two source folders is zipped once. Each test
 * builds real notepads through Notebooks and an exported database through ShareExporter. It packs
 * these into a zip with the local zip helper or with ZipArchiver and then restores it. The
 * assertions then read back the database and the notepads folder.
 */
package zaltazo.photoClassNotebook.Share.archive;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.notebook.storage.NotepadDatabase;
import app.notebook.storage.NotepadDatabaseHelper;
import app.notebook.storage.PhotoList;
import app.util.ImageUtil;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.Share.ShareExporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Rules of a notebook file: refusing what is no notebook, staying inside its folder, naming, one entry per name. */
@RunWith(RobolectricTestRunner.class)
public class BackupRestorerTest {

    /**
     * Robolectric gives each test a fresh application, so the database and data folders start
     * empty for every test method.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final NotepadDatabase db = new NotepadDatabase(context);
    private final BackupRestorer restorer = new BackupRestorer(context);

    @Test
    public void zipWithoutANotebookIsRefused() throws Exception {
        // Notepad Art is made first, so the counts and folder listings below can show that nothing
        // else was added.
        String photo = photoOf("Art");
        // A zip with a page but no database entry.
        File photosOnly = zip("photos.class", "photo1.jpg", photo);
        File emptyDb = new File(context.getCacheDir(), "empty.db");
        // A database file with no notepad, packed under the entry name the restorer looks for.
        new NotepadDatabaseHelper(context).exportDatabase(emptyDb);
        File noNotepad = zip("empty.class", "exportedNotepadDatabase.db", emptyDb.getPath(), "photo1.jpg", photo);

        // The restorer reports -1 when the zip has no database entry and 1 when the database holds
        // no notepad. Neither case may restore anything.
        assertEquals(-1, restorer.extractDatabaseToDbDir(photosOnly.getPath()));
        assertEquals(1, restorer.extractDatabaseToDbDir(noNotepad.getPath()));
        assertFalse(restorer.restoreBackup(photosOnly.getPath()));
        assertFalse(restorer.restoreBackup(noNotepad.getPath()));
        assertEquals(1, db.getAllNotepads().getCount());
        // No folder was created for the refused zips, so only Art's folder is listed.
        assertArrayEquals(new String[]{"Art"}, new File(ImageUtil.getNotepadsDir()).list());
    }

    @Test
    public void entriesLeadingOutOfTheFolderAreNotWritten() throws Exception {
        String photo = photoOf("Art");
        byte[] artPhoto = Files.readAllBytes(new File(photo).toPath());
        // A black image whose bytes differ from Art's page, so an overwrite would show in the byte
        // comparison below.
        String evil = Notebooks.image(new File(context.getCacheDir(), "evil.jpg"), Color.BLACK, Bitmap.CompressFormat.JPEG).getPath();
        // imported as Art_1, its entry ../Art/photo1.jpg would replace a page of notepad Art
        File file = zip("art.class", "exportedNotepadDatabase.db", exportedDatabase("Art"), "photo1.jpg", photo,
                "../Art/photo1.jpg", evil);

        // The restore still succeeds. The outward entry is left out, and the notepad's own page
        // lands in Art_1.
        assertTrue(restorer.restoreBackup(file.getPath()));
        assertTrue(new File(ImageUtil.notebookDir("Art_1"), "photo1.jpg").isFile());
        // Art's existing page keeps exactly its old bytes.
        assertArrayEquals(artPhoto, Files.readAllBytes(new File(photo).toPath()));
    }

    @Test
    public void restoredNotepadTakesAFreeNameAndItsFolder() throws Exception {
        String photo = photoOf("Art");
        // The cover is written where ImageUtil keeps Art's cover and zipped as
        // main_notebook_cover.jpg.
        String cover = Notebooks.image(ImageUtil.coverFile("Art"), Color.BLUE, Bitmap.CompressFormat.JPEG).getPath();
        File file = zip("art.class", "exportedNotepadDatabase.db", exportedDatabase("Art"), "photo1.jpg", photo,
                "main_notebook_cover.jpg", cover);

        // The same zip is restored twice. Art is taken, so the copies become Art_1 and then Art_2.
        assertTrue(restorer.restoreBackup(file.getPath()));
        assertTrue(restorer.restoreBackup(file.getPath()));
        for (String name : new String[]{"Art_1", "Art_2"}) {
            Cursor pages = db.getPhotos(db.getNotepadId(name));
            assertEquals(1, pages.getCount());
            assertEquals("photo1.jpg", pages.getString(pages.getColumnIndex("photoPath")));
            assertTrue(new File(ImageUtil.notebookDir(name), "photo1.jpg").isFile());
            // The zipped cover entry reappears as each restored notepad's icon file.
            assertTrue(ImageUtil.iconFile(name).isFile());
            // The colour comes from the exported database, which photoOf and exportedDatabase both
            // set to 6.
            assertEquals(6, db.getNotepadColor(db.getNotepadId(name)));
        }
        String[] folders = new File(ImageUtil.getNotepadsDir()).list();
        Arrays.sort(folders);
        assertArrayEquals(new String[]{"Art", "Art_1", "Art_2"}, folders);
        // The original Art plus the two restored copies.
        assertEquals(3, db.getAllNotepads().getCount());
    }

    @Test
    public void fileNameSharedByTwoFoldersIsZippedOnceAndTheRestFollows() throws Exception {
        // ZipArchiver shares files, so FileProvider's cached roots from earlier tests are dropped
        // first.
        Notebooks.forgetFileProviderRoots();
        String photo = photoOf("Art");
        // The database is placed in the cache folder under the entry name the restorer expects,
        // because the zip entry takes the file's own name.
        ImageUtil.copyFile(new File(exportedDatabase("Art")), new File(context.getCacheDir(), "exportedNotepadDatabase.db"));
        // Art and Bio each have a page named photo1.jpg, so the two paths share one entry name.
        // The database is listed after them and must still be zipped.
        ArrayList<String> files = new ArrayList<>(Arrays.asList(photo, photoOf("Bio"),
                context.getCacheDir() + "/exportedNotepadDatabase.db"));
        File file = new File(context.getFilesDir(), "art.class");

        // A null result would mean the zip was not written.
        assertNotNull(new ZipArchiver(context).zipFiles(files, file.getPath()));
        assertTrue(restorer.restoreBackup(file.getPath()));
        // The restored page holds the bytes of the first photo1.jpg in the list, Art's, so the
        // first file wins the shared name.
        assertArrayEquals(Files.readAllBytes(new File(photo).toPath()),
                Files.readAllBytes(new File(ImageUtil.notebookDir("Art_1"), "photo1.jpg").toPath()));
    }

    /** Notepad {@code name} (colour 6) with one page; returns its photo's path. */
    private String photoOf(String name) {
        Notebooks.create(context, name, 6, 1, false);
        // Path of the first page's photo inside the notepad's folder.
        return ImageUtil.photoPath(name, "photo1.jpg");
    }

    /** The notebook database the app puts in a shared .class file, for the whole notepad. */
    private String exportedDatabase(String name) throws Exception {
        int id = db.getNotepadId(name);
        // All of the notepad's pages go into the export, with colour 6.
        PhotoList notepad = new PhotoList(id, name, 6, db.getPhotos(id));
        File exported = new ShareExporter(context, id, name, 6).exportDatabase(notepad);
        // The export is copied to a file named after the notepad, so each test keeps its own
        // database even if a later export writes to the same place.
        File copy = new File(context.getCacheDir(), name + ".db");
        ImageUtil.copyFile(exported, copy);
        return copy.getPath();
    }

    /** A zip of the given (entry name, file path) pairs. */
    private File zip(String zipName, String... entries) throws Exception {
        File file = new File(context.getFilesDir(), zipName);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // Arguments are read in pairs of entry name and source path. For example,
            // zip("a.class", "photo1.jpg", p) writes one entry. An odd count would overrun the
            // array on the last path.
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(Files.readAllBytes(new File(entries[i + 1]).toPath()));
            }
        }
        return file;
    }
}
