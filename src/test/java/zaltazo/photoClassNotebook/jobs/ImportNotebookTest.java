/*
 * Tests importing a notebook from a .class ZIP file through ImportZipActivity in three ways:
 * through the main menu's file chooser, through a VIEW intent from another app, and with a file
 * that is no ZIP. sharedNotebook builds such a file the way sharing does, moves it where the test
 * needs it and removes the notepad, keeping its folder under the cache as original. assertImported
 * then checks that the database rows, colour, file bytes and icon came back. findList and
 * deleteTree are small recursive walks over views and files.
 */
package zaltazo.photoClassNotebook.jobs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import app.notebook.storage.NotepadDatabase;
import app.notebook.storage.PhotoList;
import app.util.ImageUtil;
import zaltazo.photoClassNotebook.Activities.ImportZipActivity;
import zaltazo.photoClassNotebook.Activities.MainActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;
import zaltazo.photoClassNotebook.Share.ShareExporter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9: a .class notebook file, chosen in the file chooser or opened from another app, becomes a notepad. */
@RunWith(RobolectricTestRunner.class)
public class ImportNotebookTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void forgetProviderRootsOfEarlierTests() {
        Notebooks.forgetFileProviderRoots();
    }

    @Test
    public void fileChosenFromMainMenuIsImported() throws Exception {
        File shared = sharedNotebook("Physics", new File(Environment.getExternalStorageDirectory(), "Physics.class"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        shadowOf(main).clickMenuItem(R.id.importFromFile);
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The chooser's list sits somewhere inside the dialog's view tree, so the tree is searched
        // for it.
        ListView files = findList(chooser.getWindow().getDecorView());
        int row = -1;
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            // The adapter items are File objects, so the row is found by comparing them with the
            // shared file.
            if (shared.equals(files.getAdapter().getItem(i))) row = i;
        }
        View rowView = files.getAdapter().getView(row, null, files);
        assertEquals("Physics.class", ((TextView) rowView.findViewById(R.id.fileDialogItemName)).getText().toString());
        // Picking the row starts ImportZipActivity for that file.
        files.performItemClick(rowView, row, row);

        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(ImportZipActivity.class.getName(), started.getComponent().getClassName());
        ImportZipActivity importer = Robolectric.buildActivity(ImportZipActivity.class, started).setup().get();
        assertEquals("Physics.class", text(importer, R.id.notepadFolder));
        // 2 photos, 2 drawings and the cover beside the database
        assertEquals("Photos: 5", text(importer, R.id.numberOfPhotos));

        importer.findViewById(R.id.okButton).performClick();
        assertEquals("Notebook imported", ShadowToast.getTextOfLatestToast());
        // After the import, the importer returns to MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(importer).getNextStartedActivity().getComponent().getClassName());
        assertImported("Physics", 5);
    }

    @Test
    public void fileOpenedFromAnotherAppIsImported() throws Exception {
        File shared = sharedNotebook("Physics", new File(context.getFilesDir(), "inbox/Physics.class"));
        // a notebook file on a device that has no notepads yet
        deleteTree(new File(ImageUtil.getNotepadsDir()));
        // The URI goes through the app's FileProvider authority, as another app would receive it.
        Uri uri = FileProvider.getUriForFile(context, "zaltazo.photoClassNotebook.provider", shared);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/zip");
        // The manifest must route a VIEW of application/zip to ImportZipActivity.
        assertEquals(ImportZipActivity.class.getName(),
                context.getPackageManager().resolveActivity(view, 0).activityInfo.name);

        ImportZipActivity importer = Robolectric.buildActivity(ImportZipActivity.class, view).setup().get();
        assertEquals("Physics.class", text(importer, R.id.notepadFolder));
        assertEquals("Photos: 5", text(importer, R.id.numberOfPhotos));
        importer.findViewById(R.id.okButton).performClick();
        assertImported("Physics", 5);
    }

    @Test
    public void fileThatIsNoNotebookIsRefused() throws Exception {
        File notes = new File(Environment.getExternalStorageDirectory(), "notes.class");
        Files.write(notes.toPath(), "just some notes".getBytes());
        Intent intent = new Intent(context, ImportZipActivity.class).putExtra("filePath", notes.getPath());
        ImportZipActivity importer = Robolectric.buildActivity(ImportZipActivity.class, intent).setup().get();
        // The refusal shows in the photo count field before OK is pressed.
        assertEquals("This file cannot be imported as a notebook ", text(importer, R.id.numberOfPhotos));

        // OK only repeats the refusal in a toast, with the path added; nothing is started and no
        // notepad is created.
        importer.findViewById(R.id.okButton).performClick();
        assertEquals("This file cannot be imported as a notebook " + notes.getPath(), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(importer).getNextStartedActivity());
        Cursor notepads = new NotepadDatabase(context).getAllNotepads();
        assertEquals(0, notepads.getCount());
        notepads.close();
    }

    /**
     * Makes notepad {@code name} (2 pages with drawings, notes and a cover), shares it as a ZIP as the
     * select-notepad screen does, moves the .class file to {@code target} and removes the notepad.
     */
    private File sharedNotebook(String name, File target) throws Exception {
        int id = Notebooks.create(context, name, 5, 2, true);
        // The cover is written as a green JPEG, so the ZIP holds five files.
        Notebooks.image(ImageUtil.coverFile(name), Color.GREEN, Bitmap.CompressFormat.JPEG);
        NotepadDatabase db = new NotepadDatabase(context);
        PhotoList notepad = new PhotoList(id, name, db.getNotepadColor(id), db.getPhotos(id));
        // ShareExporter writes the ZIP to zips/<name>.class under the app's files directory, and
        // it is moved from there.
        new ShareExporter(context, id, name, db.getNotepadColor(id)).zipAndShare(notepad, notepad.getAllPaths());
        target.getParentFile().mkdirs();
        Files.move(new File(context.getFilesDir(), "zips/" + name + ".class").toPath(), target.toPath());
        // kept to compare with what the import brings back
        File keep = new File(context.getCacheDir(), "original");
        // Files.move fails if its target exists, so an original left by an earlier call is removed
        // first.
        deleteTree(keep);
        Files.move(new File(ImageUtil.notebookDir(name)).toPath(), keep.toPath());
        // Removing the notepad row means the import has to create it anew.
        db.deleteNotepad(id);
        return target;
    }

    private void assertImported(String name, int files) throws Exception {
        NotepadDatabase db = new NotepadDatabase(context);
        int id = db.getNotepadId(name);
        assertEquals(5, db.getNotepadColor(id));
        // The cursor is read before any move, on its first row; the loop's moveToNext then steps
        // to page 2.
        Cursor pages = db.getPhotos(id);
        assertEquals(2, pages.getCount());
        for (int i = 1; i <= 2; i++, pages.moveToNext()) {
            assertEquals("photo" + i + ".jpg", pages.getString(pages.getColumnIndex("photoPath")));
            assertEquals("draw" + i + ".png", pages.getString(pages.getColumnIndex("drawPath")));
            assertEquals("note " + i, pages.getString(pages.getColumnIndex("textAbove")));
        }
        pages.close();
        File original = new File(context.getCacheDir(), "original");
        // Every file of the original folder, the cover included, must come back byte for byte.
        for (String file : new String[]{"photo1.jpg", "photo2.jpg", "draw1.png", "draw2.png", "main_notebook_cover.jpg"}) {
            assertArrayEquals(file, Files.readAllBytes(new File(original, file).toPath()),
                    Files.readAllBytes(new File(ImageUtil.notebookDir(name), file).toPath()));
        }
        // An icon file must exist for the notepad after the import.
        assertTrue(ImageUtil.iconFile(name).isFile());
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ListView findList(View view) {
        // Depth-first: returns the first ListView it meets, or null when the tree holds none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        // listFiles gives null for a plain file or a missing path, so the recursion stops there;
        // delete's result is ignored, so a missing tree raises no error.
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }
}
