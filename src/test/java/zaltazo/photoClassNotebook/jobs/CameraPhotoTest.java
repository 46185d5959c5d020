/*
 * Drives the notepad view's camera actions against a fake camera and a fake MediaStore. The setup
 * registers an activity that answers ACTION_IMAGE_CAPTURE so the app's launch can resolve. shoot
 * then plays that camera: it takes the app's capture request, writes a green JPEG (or nothing) to
 * the output URI, and returns OK. Afterwards the database page order, the pixel colour, the pager
 * position and the paths recorded by MediaProvider are checked. choose, photos and assertGreen are
 * package-visible helpers for other tests in this package.
 */
package zaltazo.photoClassNotebook.jobs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import app.notebook.storage.NotepadDatabase;
import config.AppConfig;
import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 16: photos from the camera go where the insert-position choice says. */
@RunWith(RobolectricTestRunner.class)
public class CameraPhotoTest {

    @Before
    public void camera() {
        // The package and class name only need to resolve. Nothing at that name runs.
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        // Implicit intents resolve only to filters with CATEGORY_DEFAULT, so without it the
        // capture would find no handler.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, filter);
        // The capture shares files through FileProvider, so roots cached by earlier tests are
        // cleared.
        Notebooks.forgetFileProviderRoots();
    }

    @Test
    public void shotGoesAfterThisPage() {
        // Registered under MediaStore's authority, so the app's media inserts reach this fake, and
        // its paths can be checked afterwards.
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        int id = Notebooks.create(RuntimeEnvironment.getApplication(), "Chem", 1, 3, false);
        NotepadViewActivity activity = ReadNotepadTest.open(id, "Chem", 1);
        // Two taps back leave the view on the first page. The result below shows the shot landing
        // right after photo1.jpg.
        activity.findViewById(R.id.left_nav).performClick();
        activity.findViewById(R.id.left_nav).performClick();
        activity.findViewById(R.id.menuCamera).performClick();
        choose("After this page");
        shoot(activity);

        ArrayList<String> photos = photos(id);
        // The new photo's name is made by the app, so it is taken from the result, and only its
        // position is asserted.
        assertEquals(Arrays.asList("photo1.jpg", photos.get(1), "photo2.jpg", "photo3.jpg"), photos);
        assertGreen("Chem", photos.get(1));
        // Pager items run one ahead of page indexes in these tests. The new page at index 1 shows
        // as item 2, and the third page of three shows as item 3.
        assertEquals(2, ReadNotepadTest.pager(activity).getCurrentItem());
        // The same file is also announced to the media store under the notepad's folder.
        assertTrue(media.paths.contains(new File(AppConfig.getNotepadPath("Chem"), photos.get(1)).getPath()));
    }

    @Test
    public void blankPageButtonFillsPageThenSeveralShotsInARow() {
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        NotepadDatabase db = new NotepadDatabase(RuntimeEnvironment.getApplication());
        db.createNotepad("Empty", 4);
        int id = db.getNotepadId("Empty");
        NotepadViewActivity activity = ReadNotepadTest.open(id, "Empty", 4);
        View cameraButton = activity.findViewById(R.id.blankPageAddImageCameraButton);
        // An empty notepad shows its blank-page camera button.
        assertEquals(View.VISIBLE, cameraButton.getVisibility());
        cameraButton.performClick();
        shoot(activity);
        // The shot fills the notepad's one empty page and does not add a second page.
        assertEquals(1, photos(id).size());
        assertGreen("Empty", photos(id).get(0));

        activity.findViewById(R.id.menuCamera).performClick();
        // In this mode each accepted shot starts the next capture at once.
        choose("Several photos in a row");
        shoot(activity);
        shoot(activity);
        // The third capture request is cancelled, and no further request may follow.
        ShadowActivity.IntentForResult third = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(third.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // One page from the blank-page shot plus two from the series.
        assertEquals(3, photos(id).size());
        assertEquals(3, ReadNotepadTest.pager(activity).getCurrentItem());
    }

    @Test
    public void shotLeftEmptyFillsNoPage() {
        MediaProvider media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        NotepadDatabase db = new NotepadDatabase(RuntimeEnvironment.getApplication());
        db.createNotepad("Empty", 4);
        int id = db.getNotepadId("Empty");
        NotepadViewActivity activity = ReadNotepadTest.open(id, "Empty", 4);
        activity.findViewById(R.id.blankPageAddImageCameraButton).performClick();
        shoot(activity, false);
        // The empty output file fills no page. The single page keeps its empty path, and nothing
        // is added to the media store.
        assertEquals(Arrays.asList(""), photos(id));
        assertTrue(media.paths.isEmpty());
    }

    /** Taps the row of the insert-position dialog that reads text. */
    static void choose(String text) {
        // Reads the most recent dialog, so choose must run right after the tap that opened the
        // position choice.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView rows = dialog.getListView();
        for (int i = 0; i < rows.getCount(); i++) {
            if (text.equals(rows.getItemAtPosition(i).toString())) {
                // A null view is enough here because the click is identified by position and id.
                rows.performItemClick(null, i, i);
                return;
            }
        }
        // A missing row fails the test and lists the text that was looked for.
        throw new AssertionError("no row " + text);
    }

    private static void shoot(NotepadViewActivity activity) {
        shoot(activity, true);
    }

    /** Plays the camera: writes a green JPEG to EXTRA_OUTPUT (or leaves it empty) and answers OK. */
    private static void shoot(NotepadViewActivity activity, boolean written) {
        // Takes the pending request. It must be a capture, and the app names its output URI in
        // EXTRA_OUTPUT.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(90, 120, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GREEN);
        // The stream is opened even when nothing is written, so the output exists but is empty in
        // the no-write case.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            if (written) shot.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The result intent is empty, as with a real camera that writes to EXTRA_OUTPUT, so the
        // app must read the photo from that URI.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent());
        // Lets the pager finish moving, so later position checks see the final page.
        ReadNotepadTest.settle(ReadNotepadTest.pager(activity));
    }

    /** Photo file names of the notepad's pages in page order. */
    static ArrayList<String> photos(int notepadId) {
        Cursor cursor = new NotepadDatabase(RuntimeEnvironment.getApplication()).getPhotos(notepadId);
        ArrayList<String> names = new ArrayList<>();
        // Walks every row from the first. An empty cursor gives an empty list.
        for (boolean row = cursor.moveToFirst(); row; row = cursor.moveToNext()) {
            names.add(cursor.getString(cursor.getColumnIndex("photoPath")));
        }
        cursor.close();
        return names;
    }

    static void assertGreen(String notepad, String name) {
        Bitmap photo = BitmapFactory.decodeFile(new File(AppConfig.getNotepadPath(notepad), name).getPath());
        // Samples the centre pixel. The limits leave room for JPEG colour drift while still
        // rejecting the fixture photos, which use blue 160.
        int pixel = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        assertTrue(name, Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60);
    }

    /** Plays the device's MediaStore: a list of file paths; an insert by folder and name gets its file. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The list index of each path is the id of its URI, so the first insert becomes id 0.
         */
        final ArrayList<String> paths = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The DATA column holds the full path when the app gives one. Otherwise the path is
            // built from RELATIVE_PATH and DISPLAY_NAME under the external storage root, the
            // parent of DCIM. For example, "Pictures/X" and "a.jpg" give root/Pictures/X/a.jpg.
            String path = values.getAsString(MediaStore.MediaColumns.DATA);
            if (path == null) {
                path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH)
                        + File.separator + values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)).getPath();
            }
            paths.add(path);
            return ContentUris.withAppendedId(uri, paths.size() - 1);
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The URI's id picks the path back out of the list. Missing folders are made so the
            // app can write to the file directly.
            File file = new File(paths.get((int) ContentUris.parseId(uri)));
            file.getParentFile().mkdirs();
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Removes by the first selection argument, which is taken as the file path. It returns
            // 1 when that path was recorded and 0 otherwise.
            return paths.remove(args[0]) ? 1 : 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
