/*
 * Checks MainActivity's home grid, which for one notepad shows that notepad's cell followed by the
 * add cell. Tapping the notepad cell starts NotepadViewActivity with the notepad's id, folder name
 * and colour as extras. Tapping the add cell starts AddRenameNotepadActivity in mode 100.
 */
package zaltazo.photoClassNotebook.jobs;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zaltazo.photoClassNotebook.Activities.AddRenameNotepadActivity;
import zaltazo.photoClassNotebook.Activities.MainActivity;
import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 1: the home grid lists the notepads and the add cell; a tap opens the notepad. */
@RunWith(RobolectricTestRunner.class)
public class HomeGridTest {

    @Test
    public void gridShowsNotepadsAndOpensOne() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        int id = Notebooks.create(context, "Biology", 3, 1, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.notepadsGrid);
        // One notepad cell, with the add cell after it.
        assertEquals(2, grid.getAdapter().getCount());

        View first = grid.getAdapter().getView(0, null, grid);
        assertEquals("Biology", ((TextView) first.findViewById(R.id.textAbove)).getText().toString());
        View add = grid.getAdapter().getView(1, null, grid);
        assertEquals("Add notepad", ((TextView) add.findViewById(R.id.textAbove)).getText().toString());

        first.performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(NotepadViewActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra("notepadId", 0));
        assertEquals("Biology", opened.getStringExtra("notepadFolder"));
        // The colour passed on is the one the notepad was created with, 3.
        assertEquals(3, opened.getIntExtra("notepadColor", 0));

        add.performClick();
        Intent create = shadowOf(main).getNextStartedActivity();
        assertEquals(AddRenameNotepadActivity.class.getName(), create.getComponent().getClassName());
        // Mode 100 is the value the add cell passes to AddRenameNotepadActivity.
        assertEquals(100, create.getIntExtra("mode", 0));
    }
}
