/*
 * Covers removing a notepad from the home screen. The home screen opens the select screen in mode
 * 1, and tapping a cell asks for confirmation. Cancelling keeps the notepad, and confirming
 * deletes its rows, its folder and its remembered page, while a second notepad stays untouched.
 * Frames and AsyncTask work are paused, so the test advances the clock and runs background work at
 * chosen points.
 */
package zaltazo.photoClassNotebook.jobs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.time.Duration;

import app.notebook.storage.NotepadDatabase;
import app.prefs.LastPageStore;
import app.util.ImageUtil;
import zaltazo.photoClassNotebook.Activities.MainActivity;
import zaltazo.photoClassNotebook.Activities.SelectNotepadActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 5: the remove button, after confirmation, deletes the notepad's rows, folder and remembered page. */
@RunWith(RobolectricTestRunner.class)
public class DeleteNotepadTest {

    @Test
    public void removeButtonDeletesNotepadAfterConfirmation() {
        Context context = RuntimeEnvironment.getApplication();
        // The select screen's cells wobble forever: frames run only as the clock is advanced.
        ShadowChoreographer.setPaused(true);
        // AsyncTasks queue here until runAll, so the deletion work runs only when the test says
        // so.
        PausedExecutorService background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        // Biology is created first, so it is the first cell of the select grid.
        int id = Notebooks.create(context, "Biology", 3, 2, true);
        int kept = Notebooks.create(context, "Chemistry", 5, 1, false);
        // Both notepads get a remembered page, so the test can show that only the deleted one
        // loses it.
        new LastPageStore(context, id).save(2);
        new LastPageStore(context, kept).save(1);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.floatButtonMenu).findViewWithTag("0").performClick();
        main.findViewById(R.id.menuRemove).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Mode 1 is the select screen's remove mode.
        assertEquals(1, intent.getIntExtra("mode", 0));
        SelectNotepadActivity select = Robolectric.buildActivity(SelectNotepadActivity.class, intent).setup().get();
        // Advancing the clock runs the paused frames, so the grid lays out its cells.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        GridView grid = select.findViewById(R.id.notepadsGrid);

        grid.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The cancelled dialog leaves Biology with the same id.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        NotepadDatabase db = new NotepadDatabase(context);
        assertEquals(id, db.getNotepadId("Biology"));

        grid.getChildAt(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Runs the queued deletion, then idles the main looper so the work posted back, such as
        // the grid refresh, is applied.
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();

        // Both lookups return -1 for something that is not there: a name with no notepad, or a
        // notepad with no remembered page.
        assertEquals(-1, db.getNotepadId("Biology"));
        assertEquals(0, db.getPhotos(id).getCount());
        assertFalse(new File(ImageUtil.notebookDir("Biology")).exists());
        assertEquals(-1, new LastPageStore(context, id).load());
        // The grid now shows only Chemistry.
        assertEquals(1, grid.getAdapter().getCount());
        // Chemistry's page row, its photo file and its remembered page all survive.
        assertEquals(1, db.getPhotos(kept).getCount());
        assertTrue(new File(ImageUtil.notebookDir("Chemistry"), "photo1.jpg").exists());
        assertEquals(1, new LastPageStore(context, kept).load());
    }
}
