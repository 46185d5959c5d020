/*
 * Tests adding gallery images to a notebook through NotepadViewActivity's gallery button. setUp
 * registers the test MediaProvider and makes AsyncTasks run inline, so the imported images are
 * written before pick returns. Each test goes one page left, chooses where the images go in the
 * insert-position dialog, and lets pick answer the picker with green JPEGs it writes to the
 * Pictures folder. The test then checks the page order, the image colour, the pager position and
 * the media-store entries. pick also asserts the picker's limit: 30 when adding pages, 1 when
 * filling the current page.
 */
package zaltazo.photoClassNotebook.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.notebook.storage.NotepadDatabase;
import app.util.DateUtil;
import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 17: images from the picker go where the insert-position choice says; replacing takes one. */
@RunWith(RobolectricTestRunner.class)
public class GalleryPhotoTest {

    private CameraPhotoTest.MediaProvider media;

    @Before
    public void device() {
        media = Robolectric.setupContentProvider(CameraPhotoTest.MediaProvider.class, MediaStore.AUTHORITY);
        // Runnable::run executes each AsyncTask at once on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void pickedImagesGoAfterThisPage() {
        int id = Notebooks.create(RuntimeEnvironment.getApplication(), "Bio", 5, 2, false);
        NotepadViewActivity activity = ReadNotepadTest.open(id, "Bio", 5);
        // One step left lands on the first page, after which the picked images are inserted.
        activity.findViewById(R.id.left_nav).performClick();
        activity.findViewById(R.id.addPhotoGallery).performClick();
        CameraPhotoTest.choose("After this page");
        pick(activity, 30, "a.jpg", "b.jpg");

        ArrayList<String> photos = CameraPhotoTest.photos(id);
        // The new images get generated names, so they are read from the list itself; what matters
        // is that they sit between photo1.jpg and photo2.jpg.
        assertEquals(Arrays.asList("photo1.jpg", photos.get(1), photos.get(2), "photo2.jpg"), photos);
        assertNotEquals(photos.get(1), photos.get(2));
        CameraPhotoTest.assertGreen("Bio", photos.get(1));
        CameraPhotoTest.assertGreen("Bio", photos.get(2));
        // The pager moves to position 3 once the images are in.
        assertEquals(3, ReadNotepadTest.pager(activity).getCurrentItem());
        // Each imported image is registered with the media store once.
        assertEquals(2, media.paths.size());

        // on the last page there is nothing to ask: the picks go to the end; a file that is no image is left out
        activity.findViewById(R.id.right_nav).performClick();
        activity.findViewById(R.id.addPhotoGallery).performClick();
        pick(activity, 30, "broken.jpg", "c.jpg");
        // The four pages plus c.jpg: broken.jpg holds text, so it adds no page.
        assertEquals(5, CameraPhotoTest.photos(id).size());
        CameraPhotoTest.assertGreen("Bio", CameraPhotoTest.photos(id).get(4));
        // Position 5 is the new last page.
        assertEquals(5, ReadNotepadTest.pager(activity).getCurrentItem());
    }

    @Test
    public void insideThisPageTakesOneImage() {
        int id = Notebooks.create(RuntimeEnvironment.getApplication(), "Bio", 5, 2, false);
        // Adds a third page row at order 2 straight through the database, before the activity
        // opens.
        new NotepadDatabase(RuntimeEnvironment.getApplication()).addPhoto(id, 2, DateUtil.nowMillis());
        NotepadViewActivity activity = ReadNotepadTest.open(id, "Bio", 5);
        activity.findViewById(R.id.left_nav).performClick();
        activity.findViewById(R.id.addPhotoGallery).performClick();
        CameraPhotoTest.choose("Into this page");
        // Into this page takes a single image, so the picker is asked for a limit of 1.
        pick(activity, 1, "a.jpg");

        ArrayList<String> photos = CameraPhotoTest.photos(id);
        // Still three entries, with the picked image second.
        assertEquals(Arrays.asList("photo1.jpg", photos.get(1), "photo2.jpg"), photos);
        CameraPhotoTest.assertGreen("Bio", photos.get(1));
        assertEquals(2, ReadNotepadTest.pager(activity).getCurrentItem());
    }

    /** Plays the picker: checks its limit and returns green images of the given names ("broken" ones hold text). */
    private static void pick(NotepadViewActivity activity, int limit, String... names) {
        // The picker must be AlbumSelectActivity, started for a result with the expected limit
        // extra.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AlbumSelectActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(limit, started.intent.getIntExtra("limit", 0));
        ArrayList<Image> images = new ArrayList<>();
        for (String name : names) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
            // Each name is written as a green JPEG in the public Pictures folder; a name starting
            // with broken is then overwritten with plain text.
            Notebooks.image(file, Color.GREEN, Bitmap.CompressFormat.JPEG);
            if (name.startsWith("broken")) {
                try {
                    java.nio.file.Files.write(file.toPath(), "no image".getBytes());
                } catch (java.io.IOException e) {
                    throw new RuntimeException(e);
                }
            }
            images.add(new Image(file.getPath()));
        }
        // Delivers the selection the way the picker returns it, as a parcelable Image list under
        // images.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("images", images));
        ReadNotepadTest.settle(ReadNotepadTest.pager(activity));
    }
}
