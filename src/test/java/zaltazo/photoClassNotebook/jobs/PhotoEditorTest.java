/*
 * Robolectric tests of the photo editor, which is started by tapping a page's photo in a notepad
 * and then built from the intent that tap started. Touches are built as MotionEvents by drag,
 * pinch and drawLine. Points are mapped from bitmap pixels to view pixels through the view's image
 * matrix, so checks on the shown and saved bitmaps can use bitmap coordinates. The first test runs
 * swipe, draw, undo, crop, save with an ORIGINAL_ copy, and revert; the second checks that a
 * zoomed image pans instead of swiping. The ReadOnlyOpen shadow applies to the whole class.
 */
package zaltazo.photoClassNotebook.jobs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.system.OsConstants;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

import config.AppConfig;
import zaltazo.photoClassNotebook.Activities.ImageEditorZoomActivity;
import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.PageSlider.PageSlider;
import zaltazo.photoClassNotebook.R;
import zaltazo.photoClassNotebook.ZoomImageEdit.ZoomImageEditView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Job 23: the photo editor zooms, pans, swipes, draws, undoes, crops, saves keeping the original, reverts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhotoEditorTest.ReadOnlyOpen.class)
public class PhotoEditorTest {

    /** Robolectric's Linux.open takes the mode for the flags, so reading a missing file creates it; a device fails the open. */
    @Implements(className = "libcore.io.IoBridge", isInAndroidSdk = false)
    public static class ReadOnlyOpen {
        /**
         * Only an open whose flags equal O_RDONLY exactly and whose path is missing throws. Any
         * other flags, or an existing file, go on to the real open.
         */
        @Implementation
        protected static FileDescriptor open(String path, int flags) throws FileNotFoundException {
            if (flags == OsConstants.O_RDONLY && !new File(path).exists()) throw new FileNotFoundException(path);
            // The @Direct reflector calls IoBridge's own open, not this shadow, so the call cannot
            // loop back here.
            return reflector(IoBridge.class).open(path, flags);
        }
    }

    /**
     * Accessor through which the shadow reaches the static, unshadowed IoBridge.open.
     */
    @ForType(className = "libcore.io.IoBridge")
    interface IoBridge {
        @Static @Direct
        FileDescriptor open(String path, int flags);
    }

    @Test
    public void editedPhotoIsSavedWithOriginalAndReverted() {
        NotepadViewActivity notepad = notepad("Geo");
        PageSlider slider = notepad.findViewById(R.id.photoSlider);
        // The notepad opens on item 2. One step back shows item 1, so the editor starts at
        // position 0, labelled "1 / 2".
        notepad.findViewById(R.id.left_nav).performClick();
        Intent editIntent = openPhoto(notepad, slider);
        ImageEditorZoomActivity editor = Robolectric.buildActivity(ImageEditorZoomActivity.class, editIntent).setup().get();
        idle();
        ZoomImageEditView view = editor.findViewById(R.id.photoView);
        TextView label = editor.findViewById(R.id.orderId);
        assertEquals("1 / 2", label.getText().toString());
        // A 200-pixel drag to the left on a fitted image swipes on to the next photo.
        drag(view, 250, 200, 50, 200);
        assertEquals("2 / 2", label.getText().toString());

        click(editor, R.id.menuEdit);
        assertEquals(View.VISIBLE, editor.findViewById(R.id.menuEdit).getVisibility());
        click(editor, R.id.colorBlue);
        drawLine(view);
        // The line is drawn on bitmap row 40 from x 5 to 55, so pixel (30, 40) turns blue, and
        // undo must restore it.
        assertEquals(Color.BLUE, shown(view).getPixel(30, 40));
        click(editor, R.id.menuUndo);
        assertNotEquals(Color.BLUE, shown(view).getPixel(30, 40));
        drawLine(view);
        click(editor, R.id.menuCrop);
        // These are bitmap points in pairs: (5,5) to (25,30) for the first crop drag, (15,20) to
        // (45,60) for the second, and (59,79) for the tap. All are mapped to view coordinates at
        // once. The final crop runs from 15,20 to 45,60, which is 30 by 40 pixels.
        float[] corners = {5, 5, 25, 30, 15, 20, 45, 60, 59, 79};
        view.getImageMatrix().mapPoints(corners);
        drag(view, corners[0], corners[1], corners[2], corners[3]);
        // a tap away from its handles drops it; the next drag starts near its corner
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, corners[8], corners[9], 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, corners[8], corners[9], 0));
        // The drag starts on the corner placed earlier at (25,30)-(5,5)'s rectangle's
        // neighbourhood and moves the crop to 15,20 through 45,60.
        drag(view, corners[4], corners[5], corners[6], corners[7]);
        click(editor, R.id.menuSave);

        File photo = new File(AppConfig.getNotepadPath("Geo"), "photo2.jpg");
        File original = new File(AppConfig.getNotepadPath("Geo"), "ORIGINAL_photo2.jpg");
        Bitmap saved = BitmapFactory.decodeFile(photo.getAbsolutePath());
        // Checking the product lets the 30 by 40 crop pass in either orientation.
        assertEquals(30 * 40, saved.getWidth() * saved.getHeight());
        // Crop pixel (15,20) is bitmap pixel (30,40), which lies on the blue line. The loose
        // ranges leave room for JPEG compression.
        assertTrue(Color.blue(saved.getPixel(15, 20)) > 200 && Color.red(saved.getPixel(15, 20)) < 60);
        // The kept original is the unedited photo, 60 pixels wide.
        assertEquals(60, BitmapFactory.decodeFile(original.getAbsolutePath()).getWidth());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // Passes the editor's result back to the notepad, which must stay on item 2, the edited
        // photo.
        shadowOf(notepad).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
        idle();
        assertEquals(2, slider.getCurrentItem());

        // revert: undo on the edited photo brings back the original, save puts it in place
        editor = Robolectric.buildActivity(ImageEditorZoomActivity.class, openPhoto(notepad, slider)).setup().get();
        idle();
        click(editor, R.id.menuUndo);
        click(editor, R.id.menuSave);
        assertEquals(60, BitmapFactory.decodeFile(photo.getAbsolutePath()).getWidth());
        assertFalse(original.exists());
    }

    /** Zoomed, a drag pans instead of turning the page, until crop mode refits it; a drawing saved from zoom mode is kept. */
    @Test
    public void zoomedDragPansAndDrawingSavesFromZoom() {
        NotepadViewActivity notepad = notepad("Maps");
        ImageEditorZoomActivity editor = Robolectric.buildActivity(ImageEditorZoomActivity.class,
                openPhoto(notepad, notepad.findViewById(R.id.photoSlider))).setup().get();
        idle();
        ZoomImageEditView view = editor.findViewById(R.id.photoView);
        // MSCALE_X of the image matrix is the horizontal scale; this reading is taken while the
        // image is still fitted.
        float fitted = value(view, Matrix.MSCALE_X);
        long t = SystemClock.uptimeMillis();
        // The first finger goes down at (60,235). The second goes down at 260, and both then
        // spread 10 pixels per step, out to 50. The gap grows from 200 to 300, a 1.5 times pinch,
        // and the check asks for more than 1.2.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 60, 235, 0));
        // The pointer index 1 is shifted into the action bits, so this down belongs to the second
        // finger.
        view.dispatchTouchEvent(pinch(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0));
        for (int i = 1; i <= 5; i++) view.dispatchTouchEvent(pinch(t + 10 * i, MotionEvent.ACTION_MOVE, 10 * i));
        view.dispatchTouchEvent(pinch(t + 60, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
        // The first finger lifts at x 10, which is 60 minus the final spread of 50, where its last
        // move left it.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 70, MotionEvent.ACTION_UP, 10, 235, 0));
        float zoomed = value(view, Matrix.MSCALE_X);
        assertTrue(zoomed > fitted * 1.2f);
        float x = value(view, Matrix.MTRANS_X);
        drag(view, 200, 235, 100, 235);
        // A drag to the left while zoomed lowers the x translation. The scale must stay the same
        // and the label must still read "2 / 2", so no page turned.
        assertTrue(value(view, Matrix.MTRANS_X) < x);
        assertEquals(zoomed, value(view, Matrix.MSCALE_X), 0.001f);
        assertEquals("2 / 2", ((TextView) editor.findViewById(R.id.orderId)).getText().toString());
        // back from crop mode the image is fitted again, so a drag swipes
        click(editor, R.id.menuCrop);
        click(editor, R.id.menuZoom);
        drag(view, 50, 235, 250, 235);
        assertEquals("1 / 2", ((TextView) editor.findViewById(R.id.orderId)).getText().toString());

        click(editor, R.id.menuEdit);
        drawLine(view);
        // No colour was picked in this session, yet the saved file must show the red line, so
        // leaving edit mode for zoom mode keeps the drawing.
        click(editor, R.id.menuZoom);
        click(editor, R.id.menuSave);
        Bitmap saved = BitmapFactory.decodeFile(new File(AppConfig.getNotepadPath("Maps"), "photo1.jpg").getAbsolutePath());
        assertTrue(Color.red(saved.getPixel(30, 40)) > 200 && Color.blue(saved.getPixel(30, 40)) < 60);
    }

    private static NotepadViewActivity notepad(String name) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Notebooks.create returns the id that ReadNotepadTest.open needs.
        return ReadNotepadTest.open(Notebooks.create(context, name, 7, 2, false), name, 7);
    }

    /** Taps the photo of the current page; returns the editor intent the notepad started. */
    private static Intent openPhoto(NotepadViewActivity notepad, PageSlider slider) {
        idle();
        View page = (View) slider.findViewWithTag("drawOverLay" + slider.getCurrentItem()).getParent();
        page.findViewById(R.id.photo).performClick();
        Intent started = shadowOf(notepad).getNextStartedActivityForResult().intent;
        assertEquals(ImageEditorZoomActivity.class.getName(), started.getComponent().getClassName());
        // The position extra is the slider item minus one, because item 0 is the cover.
        assertEquals(slider.getCurrentItem() - 1, started.getIntExtra("position", -1));
        assertEquals(2, started.getStringArrayListExtra("fileList").size());
        return started;
    }

    /** Two fingers on row 235, 200 apart, each moved out by spread. */
    private static MotionEvent pinch(long t, int action, float spread) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = i == 0 ? 60 - spread : 260 + spread;
            coords[i].y = 235;
            coords[i].pressure = 1;
        }
        // Builds one event with two pointers, x and y precision of 1, and zero meta state, edge
        // flags, source and flags.
        return MotionEvent.obtain(t, t, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    private static float value(ZoomImageEditView view, int index) {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values[index];
    }

    private static Bitmap shown(ZoomImageEditView view) {
        // The cast assumes the view shows a BitmapDrawable; edits are read back from its bitmap.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /** A line across the photo on its bitmap row 40, drawn through the view's matrix. */
    private static void drawLine(ZoomImageEditView view) {
        // Bitmap row 40 from x 5 to 55, a span that covers pixel (30,40) used in the checks.
        float[] points = {5, 40, 55, 40};
        view.getImageMatrix().mapPoints(points);
        drag(view, points[0], points[1], points[2], points[3]);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static void drag(View view, float x1, float y1, float x2, float y2) {
        // An offscreen canvas the size of the view, used only to run view.draw between moves.
        Canvas frame = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            view.draw(frame); // the frames a device draws between moves; none comes before the release
            // Ten evenly spaced moves, 10 ms apart, end exactly at (x2,y2). The up follows at 110
            // ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }
}
