/*
 * Checks page reordering and page insertion in the notepad view on a three-page notepad. Each
 * button press goes through tap, which clicks and then settles the pager. Only after that are the
 * stored page order (read through CameraPhotoTest.photos) and the pager's current item compared.
 * The expected values trace one page, photo3, moving step by step. In these expectations, pager
 * positions run one above list indexes.
 */
package zaltazo.photoClassNotebook.jobs;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.PageSlider.PageSlider;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;

/** Job 21: pages move back and forward; a blank page is added after the current one; the last page has no next. */
@RunWith(RobolectricTestRunner.class)
public class ReorderPagesTest {

    @Test
    public void pagesMoveAndBlankPageIsAddedAfterCurrent() {
        // The expected lists assume the pages were created as photo1, photo2, photo3.
        int id = Notebooks.create(RuntimeEnvironment.getApplication(), "Art", 6, 3, false);
        NotepadViewActivity activity = ReadNotepadTest.open(id, "Art", 6);
        // The view opens on photo3 at index 2; swapBack moves it to index 1, and the pager follows
        // it to position 2.
        tap(activity, R.id.swapBack);
        assertEquals(Arrays.asList("photo1.jpg", "photo3.jpg", "photo2.jpg"), CameraPhotoTest.photos(id));
        assertEquals(2, ReadNotepadTest.pager(activity).getCurrentItem());
        // The first press puts photo3 at index 0; the second finds it already first and changes
        // nothing, which leaves position 1.
        tap(activity, R.id.swapBack);
        tap(activity, R.id.swapBack);
        assertEquals(Arrays.asList("photo3.jpg", "photo1.jpg", "photo2.jpg"), CameraPhotoTest.photos(id));
        assertEquals(1, ReadNotepadTest.pager(activity).getCurrentItem());

        // swapFront moves the page one step the other way, back to index 1 and position 2.
        tap(activity, R.id.swapFront);
        assertEquals(Arrays.asList("photo1.jpg", "photo3.jpg", "photo2.jpg"), CameraPhotoTest.photos(id));
        assertEquals(2, ReadNotepadTest.pager(activity).getCurrentItem());

        // The blank page has an empty file name and lands at index 2, right after photo3; at
        // position 3 its label counts it as the third of four pages.
        tap(activity, R.id.addPage);
        assertEquals(Arrays.asList("photo1.jpg", "photo3.jpg", "", "photo2.jpg"), CameraPhotoTest.photos(id));
        assertEquals(3, ReadNotepadTest.pager(activity).getCurrentItem());
        assertEquals("3 / 4", ((TextView) ReadNotepadTest.shown(ReadNotepadTest.pager(activity)).findViewById(R.id.orderId)).getText().toString());
        // A blank page shows the camera button for adding its image.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.blankPageAddImageCameraButton).getVisibility());

        PageSlider slider = activity.findViewById(R.id.photoSlider);
        // Both getters return -1 when no page follows the current one.
        slider.goToLastPage();
        ReadNotepadTest.settle(ReadNotepadTest.pager(activity));
        assertEquals(-1, slider.getNextOrderId());
        assertEquals(-1, slider.getNextPhotoId());
    }

    static void tap(NotepadViewActivity activity, int button) {
        // Settling after the click lets the pager finish moving before the test reads its
        // position.
        activity.findViewById(button).performClick();
        ReadNotepadTest.settle(ReadNotepadTest.pager(activity));
    }
}
