/*
 * Covers creating a notepad from the home screen. The home screen opens the add screen in mode
 * 100, and the add screen stores a trimmed name with the chosen colour and one page with no photo.
 * The first test follows the whole path: it captures the launched intent, builds the add screen
 * from it, confirms, checks the database, and then resumes the home screen so its grid reloads.
 * The second test checks that blank names and names with a dot or slash are refused with a toast,
 * leaving the screen open and the database empty.
 */
package zaltazo.photoClassNotebook.jobs;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.notebook.storage.NotepadDatabase;
import zaltazo.photoClassNotebook.Activities.AddRenameNotepadActivity;
import zaltazo.photoClassNotebook.Activities.MainActivity;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: the add button opens AddRenameNotepadActivity in mode 100; name and colour make a notepad of one empty page. */
@RunWith(RobolectricTestRunner.class)
public class CreateNotepadTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void addButtonCreatesNotepadWithOneEmptyPage() {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        // The view tagged "0" inside the floating menu is tapped before the add item.
        main.findViewById(R.id.floatButtonMenu).findViewWithTag("0").performClick();
        main.findViewById(R.id.addNotepad).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(100, intent.getIntExtra("mode", 0));

        AddRenameNotepadActivity add = Robolectric.buildActivity(AddRenameNotepadActivity.class, intent).setup().get();
        ((EditText) add.findViewById(R.id.notepadName)).setText(" Chemistry ");
        ((ViewGroup) add.findViewById(R.id.colorList)).getChildAt(4).performClick();
        add.findViewById(R.id.okButton).performClick();
        // Finishing shows the name was accepted.
        assertTrue(add.isFinishing());

        NotepadDatabase db = new NotepadDatabase(context);
        // The surrounding spaces were trimmed, so the notepad is stored as "Chemistry".
        int id = db.getNotepadId("Chemistry");
        assertEquals(4, db.getNotepadColor(id));
        Cursor pages = db.getPhotos(id);
        assertEquals(1, pages.getCount());
        // The new notepad's single page has an empty photo path.
        assertEquals("", pages.getString(pages.getColumnIndex("photoPath")));
        pages.close();

        // Pausing and resuming makes the home grid reload. With one notepad stored, the grid
        // reports two cells.
        home.pause().resume();
        GridView grid = main.findViewById(R.id.notepadsGrid);
        assertEquals(2, grid.getAdapter().getCount());
    }

    @Test
    public void emptyOrInvalidNameIsRefused() {
        Intent intent = new Intent(context, AddRenameNotepadActivity.class).putExtra("mode", 100);
        AddRenameNotepadActivity add = Robolectric.buildActivity(AddRenameNotepadActivity.class, intent).setup().get();
        EditText name = add.findViewById(R.id.notepadName);
        // A blank name, a dot and a slash are each refused.
        for (String refused : new String[]{"  ", "Bio.logy", "a/b"}) {
            name.setText(refused);
            add.findViewById(R.id.okButton).performClick();
            assertEquals(context.getString(R.string.invalid_notepad_name), ShadowToast.getTextOfLatestToast());
            // The screen stays open after each refusal, so the same activity is reused for the
            // next name.
            assertFalse(add.isFinishing());
        }
        assertEquals(0, new NotepadDatabase(context).getAllNotepads().getCount());
    }
}
