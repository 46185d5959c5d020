/*
 * Robolectric tests of the notepad settings screen, reached two ways: from the main screen's
 * rename menu through the select screen, and from the title on the notepad's cover through a
 * confirmation dialog. Both fill the form through the settings helper and then read the result
 * back through their own NotepadDatabase (id by name, colour by id) and through the page files
 * under ImageUtil.notebookDir. JUnit builds a new instance for each test, so each test gets fresh
 * context and database fields.
 */
package zaltazo.photoClassNotebook.jobs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

import app.notebook.storage.NotepadDatabase;
import app.util.ImageUtil;
import zaltazo.photoClassNotebook.Activities.AddRenameNotepadActivity;
import zaltazo.photoClassNotebook.Activities.MainActivity;
import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Activities.SelectNotepadActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: notepad settings (AddRenameNotepadActivity mode 200 and the cover's call): rename with its pages, recolour. */
@RunWith(RobolectricTestRunner.class)
public class NotepadSettingsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final NotepadDatabase db = new NotepadDatabase(context);

    /**
     * Sets up the settings activity from the given intent, types the name, clicks the colour
     * swatch at child index color and presses OK. It returns the activity, whose isFinishing is
     * true when the save was accepted and false when it was refused. The tests expect
     * getNotepadColor to return the same index that was clicked, for example 7 or 9.
     */
    private AddRenameNotepadActivity settings(Intent intent, String name, int color) {
        AddRenameNotepadActivity edit = Robolectric.buildActivity(AddRenameNotepadActivity.class, intent).setup().get();
        ((EditText) edit.findViewById(R.id.notepadName)).setText(name);
        ((ViewGroup) edit.findViewById(R.id.colorList)).getChildAt(color).performClick();
        edit.findViewById(R.id.okButton).performClick();
        return edit;
    }

    @Test
    public void renameButtonRenamesWithPagesAndRecolours() {
        int id = Notebooks.create(context, "Biology", 3, 2, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The view tagged "0" inside the floating menu is clicked before menuRename, and the
        // intent that starts must carry mode 3 for the select screen.
        main.findViewById(R.id.floatButtonMenu).findViewWithTag("0").performClick();
        main.findViewById(R.id.menuRename).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(3, intent.getIntExtra("mode", 0));
        // The select screen's cells wobble forever: frames run only as the clock is advanced.
        ShadowChoreographer.setPaused(true);
        SelectNotepadActivity select = Robolectric.buildActivity(SelectNotepadActivity.class, intent).setup().get();
        // The clock is moved forward a fixed 500 ms rather than idled until empty, so the endless
        // animation runs for a bounded time while the grid lays out the cell that is clicked next.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((GridView) select.findViewById(R.id.notepadsGrid)).getChildAt(0).performClick();
        Intent edit = shadowOf(select).getNextStartedActivity();

        // The rename must keep the same id, drop the old name, store colour 7 and move every page
        // file under the new folder.
        assertTrue(settings(edit, "Botany", 7).isFinishing());
        assertEquals(id, db.getNotepadId("Botany"));
        assertEquals(-1, db.getNotepadId("Biology"));
        assertEquals(7, db.getNotepadColor(id));
        for (String page : new String[]{"photo1.jpg", "draw1.png", "photo2.jpg", "draw2.png"}) {
            assertTrue(page, new File(ImageUtil.notebookDir("Botany"), page).exists());
        }
        // The old folder must not be left behind after its files have moved.
        assertFalse(new File(ImageUtil.notebookDir("Biology")).exists());
    }

    @Test
    public void coverTitleOpensSettingsThatRefuseTakenName() {
        int id = Notebooks.create(context, "Biology", 3, 1, false);
        Notebooks.create(context, "Chemistry", 5, 1, false);
        Intent open = new Intent(context, NotepadViewActivity.class).putExtra("notepadId", id)
                .putExtra("notepadFolder", "Biology").putExtra("notepadColor", 3);
        NotepadViewActivity view = Robolectric.buildActivity(NotepadViewActivity.class, open).setup().get();
        view.findViewById(R.id.coverTitle).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(view).getNextStartedActivity();
        assertTrue(view.isFinishing());

        // Chemistry already belongs to another notepad, so the save is refused with a toast and
        // the screen stays open. The name, colour 3 and the page file must all stay unchanged.
        AddRenameNotepadActivity taken = settings(intent, "Chemistry", 9);
        assertEquals(context.getString(R.string.notepad_name_taken), ShadowToast.getTextOfLatestToast());
        assertFalse(taken.isFinishing());
        assertEquals(id, db.getNotepadId("Biology"));
        assertEquals(3, db.getNotepadColor(id));
        assertTrue(new File(ImageUtil.notebookDir("Biology"), "photo1.jpg").exists());

        // The same intent is used with the notepad's own name. That is accepted, so the name check
        // does not count the notepad itself as taken: only the colour changes, and the files stay
        // in place.
        assertTrue(settings(intent, "Biology", 9).isFinishing());
        assertEquals(9, db.getNotepadColor(id));
        assertTrue(new File(ImageUtil.notebookDir("Biology"), "photo1.jpg").exists());
    }
}
