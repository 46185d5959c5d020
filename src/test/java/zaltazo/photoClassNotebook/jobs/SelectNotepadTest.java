/*
 * Checks how SelectNotepadActivity reacts to each launch mode and to the choices in its per-cell
 * dialog. Every screen is opened through open, which builds the activity, marks it as not the task
 * root and advances the main looper by a bounded time so the paused choreographer can run frames.
 * Assertions read the first grid cell and the most recent dialog, so each check depends on the
 * click just before it having shown that dialog. In these tests, mode 0 leads to a menu, 1 to a
 * delete confirmation, 2 to share formats and 3 straight to settings.
 */
package zaltazo.photoClassNotebook.jobs;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import zaltazo.photoClassNotebook.Activities.AddRenameNotepadActivity;
import zaltazo.photoClassNotebook.Activities.MainActivity;
import zaltazo.photoClassNotebook.Activities.SelectNotepadActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: the select-notepad screen. Its cells wobble forever (infinite animations); with
 * Robolectric's choreographer unpaused every frame advances the clock and schedules the next one,
 * so idling never ends. Pausing it makes frames run only as the test advances the clock (a pending
 * layout then holds back posted messages until the next frame, hence idleFor, not idle).
 */
@RunWith(RobolectricTestRunner.class)
public class SelectNotepadTest {

    /**
     * Application context, used for strings, intents and creating notepads.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void framesFollowTheClock() {
        // Set before every test, because the grid's animations start as soon as an activity is set
        // up.
        ShadowChoreographer.setPaused(true);
    }

    private SelectNotepadActivity open(Intent intent) {
        SelectNotepadActivity select = Robolectric.buildActivity(SelectNotepadActivity.class, intent).setup().get();
        // Started from the home screen, so it is not the task's root: Back finishes it.
        shadowOf(select).setIsTaskRoot(false);
        // The grid's children exist only after this bounded advance, so cell() depends on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return select;
    }

    private Intent mode(int mode) {
        return new Intent(context, SelectNotepadActivity.class).putExtra("mode", mode);
    }

    /**
     * Reads the message text of the latest dialog; the tests use it to compare the delete
     * confirmation.
     */
    private String message() {
        return ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private View cell(SelectNotepadActivity select) {
        GridView grid = select.findViewById(R.id.notepadsGrid);
        // Only the first child is read; each test creates a single notepad, so it is the only
        // cell.
        return grid.getChildAt(0);
    }

    private AlertDialog latestDialog() {
        // The cast holds only because the dialogs shown here are androidx AlertDialogs.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void longPressMenuOpensNotepadSettings() {
        int id = Notebooks.create(context, "Biology", 3, 1, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView home = main.findViewById(R.id.notepadsGrid);
        // The long press goes through a fresh cell view for position 0 from the home grid's
        // adapter, and it must start the select screen in mode 0.
        home.getAdapter().getView(0, null, home).performLongClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(0, intent.getIntExtra("mode", -1));

        SelectNotepadActivity select = open(intent);
        View cell = cell(select);
        assertEquals("Biology", ((TextView) cell.findViewById(R.id.textAbove)).getText().toString());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.removeIcon).getVisibility());
        // In mode 0 a click opens a list dialog whose first row is the notepad settings.
        cell.performClick();
        ListView menu = latestDialog().getListView();
        assertEquals(context.getString(R.string.settings_notepad), menu.getAdapter().getItem(0));
        // Picking row 0 starts AddRenameNotepadActivity with mode 200 and the notepad's id, folder
        // and color, then finishes the select screen.
        menu.performItemClick(null, 0, 0);

        Intent settings = shadowOf(select).getNextStartedActivity();
        assertEquals(AddRenameNotepadActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(200, settings.getIntExtra("mode", 0));
        assertEquals(id, settings.getIntExtra("notepadId", 0));
        assertEquals("Biology", settings.getStringExtra("notepadFolder"));
        // 3 is the first number passed to Notebooks.create above.
        assertEquals(3, settings.getIntExtra("notepadColor", 0));
        assertTrue(select.isFinishing());
    }

    @Test
    public void modesLeadToRemoveShareSettingsAndMenuChoicesToTheSame() {
        Notebooks.create(context, "Biology", 3, 1, false);
        String confirm = context.getString(R.string.are_you_sure_delete_this_notepad_all_photos);
        String asImages = context.getString(R.string.only_photos);

        // Mode 1 shows the remove icon, and a click asks to confirm the deletion.
        View cell = cell(open(mode(1)));
        assertEquals(View.VISIBLE, cell.findViewById(R.id.removeIcon).getVisibility());
        cell.performClick();
        assertEquals(confirm, message());

        SelectNotepadActivity select = open(mode(2));
        cell = cell(select);
        // Mode 2 hides the remove icon; a click offers the export formats, starting with photos
        // only.
        assertEquals(View.GONE, cell.findViewById(R.id.removeIcon).getVisibility());
        cell.performClick();
        assertEquals(asImages, latestDialog().getListView().getAdapter().getItem(0));
        // In this mode the menuRemove view closes the screen.
        select.findViewById(R.id.menuRemove).performClick();
        assertTrue(select.isFinishing());

        select = open(mode(3));
        cell = cell(select);
        assertEquals(View.GONE, cell.findViewById(R.id.removeIcon).getVisibility());
        cell.performClick();
        // Mode 3 skips the dialog and starts the settings screen with mode 200 directly.
        assertEquals(200, shadowOf(select).getNextStartedActivity().getIntExtra("mode", 0));

        select = open(mode(0));
        cell = cell(select);
        cell.performClick();
        // Menu row 1 leads to the share formats and row 2 to the delete confirmation; the remove
        // icon leads to the same confirmation.
        latestDialog().getListView().performItemClick(null, 1, 1);
        assertEquals(asImages, latestDialog().getListView().getAdapter().getItem(0));
        cell.performClick();
        latestDialog().getListView().performItemClick(null, 2, 2);
        assertEquals(confirm, message());
        cell.findViewById(R.id.removeIcon).performClick();
        assertEquals(confirm, message());
        cell.performClick();
        // Cancelling the menu dialog closes the screen only once posted work runs, hence the 100
        // ms advance before the check.
        latestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(select.isFinishing());
    }
}
