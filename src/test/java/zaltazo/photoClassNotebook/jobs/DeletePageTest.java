/*
 * Drives NotepadViewActivity through the page menu's remove action and its confirmation dialog.
 * The first test cancels and then confirms deleting page 2 of a three-page notebook with drawings.
 * It then checks the database rows, the files on disk, the media-store entries and where the pager
 * lands. The second test shows that on the cover the same action offers to delete the whole
 * notebook, and hands that on to SelectNotepadActivity. Both tests use answer, which checks the
 * latest dialog's message, presses one of its buttons and drains the main looper.
 */
package zaltazo.photoClassNotebook.jobs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Arrays;

import app.notebook.storage.NotepadDatabase;
import config.AppConfig;
import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Activities.SelectNotepadActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 22: a page is deleted after confirmation with its photo and drawing; the cover offers the notebook. */
@RunWith(RobolectricTestRunner.class)
public class DeletePageTest {

    @Test
    public void pageGoesWithItsFilesAfterConfirmation() {
        // The test MediaProvider, registered under the MediaStore authority, keeps the paths it
        // holds in media.paths, so the test can see which entries the deletion removes.
        CameraPhotoTest.MediaProvider media = Robolectric.setupContentProvider(CameraPhotoTest.MediaProvider.class, MediaStore.AUTHORITY);
        int id = Notebooks.create(RuntimeEnvironment.getApplication(), "Geo", 7, 3, true);
        File photo = new File(AppConfig.getNotepadPath("Geo"), "photo2.jpg");
        File draw = new File(AppConfig.getNotepadPath("Geo"), "draw2.png");
        // Only page 2's photo and drawing are listed, so an empty list at the end means exactly
        // those two entries were removed.
        media.paths.addAll(Arrays.asList(photo.getPath(), draw.getPath()));
        NotepadViewActivity activity = ReadNotepadTest.open(id, "Geo", 7);
        // One step left reaches the page holding photo2.jpg and draw2.png, the page the later
        // asserts expect to be gone.
        ReorderPagesTest.tap(activity, R.id.left_nav);

        ReorderPagesTest.tap(activity, R.id.menuRemove);
        // Cancelling first shows that the negative button leaves all three pages in place.
        answer("Delete this page?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, CameraPhotoTest.photos(id).size());
        ReorderPagesTest.tap(activity, R.id.menuRemove);
        answer("Delete this page?", DialogInterface.BUTTON_POSITIVE);

        // The remaining files keep their names and only their order is renumbered, so the highest
        // order drops from 3 to 2.
        assertEquals(Arrays.asList("photo1.jpg", "photo3.jpg"), CameraPhotoTest.photos(id));
        assertEquals(2, new NotepadDatabase(RuntimeEnvironment.getApplication()).getMaxOrder(id));
        assertFalse(photo.exists());
        assertFalse(draw.exists());
        // The next page's drawing must survive, because only the deleted page's files go.
        assertTrue(new File(AppConfig.getNotepadPath("Geo"), "draw3.png").exists());
        assertTrue(media.paths.isEmpty());
        // The pager may still be scrolling after the deletion, so it is settled before its
        // position is read.
        ReadNotepadTest.settle(ReadNotepadTest.pager(activity));
        assertEquals(2, ReadNotepadTest.pager(activity).getCurrentItem());
    }

    @Test
    public void coverOffersToDeleteTheNotebook() {
        int id = Notebooks.create(RuntimeEnvironment.getApplication(), "Geo", 7, 1, false);
        NotepadViewActivity activity = ReadNotepadTest.open(id, "Geo", 7);
        // With a single page, one step left reaches the cover, where remove asks about the
        // notebook instead of the page.
        ReorderPagesTest.tap(activity, R.id.left_nav);
        ReorderPagesTest.tap(activity, R.id.menuRemove);
        answer("The cover cannot be deleted. Delete the whole notebook instead?", DialogInterface.BUTTON_POSITIVE);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SelectNotepadActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("mode", 0));
        assertTrue(activity.isFinishing());
        // The one page is still in the database: this screen only hands the deletion on and
        // finishes.
        assertEquals(1, CameraPhotoTest.photos(id).size());
    }

    /**
     * Idling after the click runs whatever the button's handler posted to the main thread, so
     * callers can assert on its effects straight away.
     */
    private static void answer(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
