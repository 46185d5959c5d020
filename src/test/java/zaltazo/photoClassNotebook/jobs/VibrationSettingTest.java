/*
 * Toggles the vibration menu item in MainActivity and checks that the choice survives an activity
 * restart and controls vibration in two other screens. The first MainActivity is ended after the
 * toggle and the static AppConfig.vibration is put back to true, so the second MainActivity must
 * take false from the "config" preferences. editorOpenedVibrates and pageTurnVibrates reset the
 * vibrator shadow just before the action they measure. Vibration caused by earlier setup therefore
 * does not count.
 */
package zaltazo.photoClassNotebook.jobs;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVibrator;

import java.util.ArrayList;

import app.util.ImageUtil;
import config.AppConfig;
import zaltazo.photoClassNotebook.Activities.ImageEditorZoomActivity;
import zaltazo.photoClassNotebook.Activities.MainActivity;
import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the vibration option persists across a restart; the photo editor and page turns vibrate only when it is on. */
@RunWith(RobolectricTestRunner.class)
public class VibrationSettingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Read after ShadowVibrator.reset, so a value above zero means a vibration happened since that
     * reset.
     */
    private final ShadowVibrator vibrator = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));

    @Test
    public void optionPersistsAndGovernsVibration() {
        int id = Notebooks.create(context, "Chemistry", 2, 2, false);
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        Menu menu = shadowOf(first.get()).getOptionsMenu();
        // The option starts checked when nothing has been saved.
        assertTrue(menu.findItem(R.id.vibration).isChecked());
        // performIdentifierAction triggers the item as a tap would, through the activity's option
        // handling.
        menu.performIdentifierAction(R.id.vibration, 0);
        assertFalse(menu.findItem(R.id.vibration).isChecked());
        // Ends the first activity's lifecycle before the second one is built.
        first.pause().stop().destroy();

        AppConfig.vibration = true; // a new process starts from the field's default
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        menu = shadowOf(main).getOptionsMenu();
        assertFalse(menu.findItem(R.id.vibration).isChecked());
        // The default true here would show only if nothing had been stored under "vibration".
        assertFalse(context.getSharedPreferences("config", 0).getBoolean("vibration", true));
        // With the option off, neither helper may see a vibration.
        assertFalse(editorOpenedVibrates(id) || pageTurnVibrates(id));

        menu.performIdentifierAction(R.id.vibration, 0);
        assertTrue(menu.findItem(R.id.vibration).isChecked());
        assertTrue(editorOpenedVibrates(id));
        assertTrue(pageTurnVibrates(id));
    }

    /** Opens the photo editor on page 1 as the notepad view does when its photo is tapped. */
    private boolean editorOpenedVibrates(int id) {
        ArrayList<String> files = new ArrayList<>();
        // Paths for both pages, built the way the notepad view builds them; position 0 opens the
        // editor on the first page.
        files.add(ImageUtil.photoPath("Chemistry", "photo1.jpg"));
        files.add(ImageUtil.photoPath("Chemistry", "photo2.jpg"));
        Intent intent = new Intent(context, ImageEditorZoomActivity.class)
                .putExtra("fileList", files).putExtra("position", 0).putExtra("notepadId", id);
        // Reset right before setup, so only vibration from opening the editor counts.
        ShadowVibrator.reset();
        Robolectric.buildActivity(ImageEditorZoomActivity.class, intent).setup();
        return vibrator.getMilliseconds() > 0;
    }

    /** Opens the notepad (on its last page) as the home grid does and turns back one page. */
    private boolean pageTurnVibrates(int id) {
        Intent intent = new Intent(context, NotepadViewActivity.class)
                .putExtra("notepadId", id).putExtra("notepadFolder", "Chemistry").putExtra("notepadColor", 2);
        NotepadViewActivity view = Robolectric.buildActivity(NotepadViewActivity.class, intent).setup().get();
        // Idles before the reset so work posted while opening cannot be mistaken for the page
        // turn.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowVibrator.reset();
        // left_nav turns back one page from the last page, where the view opens.
        view.findViewById(R.id.left_nav).performClick();
        return vibrator.getMilliseconds() > 0;
    }
}
