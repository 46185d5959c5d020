/*
 * Tests the drawing overlay on a notebook page, driven through NotepadViewActivity's draw menu:
 * colour buttons, strokes, undo, eraser, save and clear. Strokes are synthetic touch sequences
 * sent to the page's DrawingView, which is found by its tag. Results are read as pixels, either
 * from the saved PNG or from the view's bitmap. The first test follows a drawing to disk and into
 * its drawPath column, and then back out again. The second checks that undo reaches back past the
 * first stroke, and past a clear, to a drawing already saved with the page. Every click and stroke
 * idles the main looper before returning.
 */
package zaltazo.photoClassNotebook.jobs;

import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import app.notebook.storage.NotepadDatabase;
import config.AppConfig;
import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.PageSlider.PageSlider;
import zaltazo.photoClassNotebook.R;
import zaltazo.photoClassNotebook.ZoomImageEdit.DrawingView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 20: draw on a page in colours, erase, undo, save as a PNG overlay; clearing it removes the file. */
@RunWith(RobolectricTestRunner.class)
public class DrawOnPageTest {

    @Test
    public void drawingIsSavedAsOverlayAndClearingRemovesIt() {
        // A one-page notebook without a drawing, so the overlay starts empty.
        NotepadViewActivity activity = open("Art", false);
        PageSlider slider = activity.findViewById(R.id.photoSlider);
        int photoId = slider.getCurrentPhotoId();

        click(activity, R.id.menuDraw);
        DrawingView view = slider.findViewWithTag("drawOverLay1");
        click(activity, R.id.colorBlue);
        stroke(view, 20, 40, 120, 40);
        click(activity, R.id.colorGreen);
        stroke(view, 20, 90, 120, 90);
        // Undo takes back the green stroke, so y=90 ends transparent. The eraser then wipes from
        // x=20 to x=30 along the blue line, leaving (100, 40) blue and (30, 40) clear.
        click(activity, R.id.drawMenuUndo);
        click(activity, R.id.drawMenuErase);
        stroke(view, 20, 40, 30, 40);
        click(activity, R.id.drawMenuSave);

        // Saving writes the overlay as a PNG in the notebook's folder and stores its file name in
        // the page's drawPath column.
        String drawPath = drawPath(activity);
        assertTrue(drawPath.endsWith(".png"));
        File png = new File(AppConfig.getNotepadPath("Art"), drawPath);
        Bitmap saved = BitmapFactory.decodeFile(png.getAbsolutePath());
        assertEquals(Color.BLUE, saved.getPixel(100, 40));
        assertEquals(0, Color.alpha(saved.getPixel(30, 40)));
        assertEquals(0, Color.alpha(saved.getPixel(100, 90)));
        // Saving leaves the slider on the same page.
        assertEquals(photoId, slider.getCurrentPhotoId());

        click(activity, R.id.menuDraw);
        click(activity, R.id.drawMenuDelete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the clear is confirmed, a save removes the PNG and leaves drawPath as an empty
        // string.
        click(activity, R.id.drawMenuSave);
        assertFalse(png.exists());
        assertEquals("", drawPath(activity));
    }

    /** The first stroke on a page that already has a drawing is undone too, and so is a clear. */
    @Test
    public void undoRestoresSavedDrawing() {
        NotepadViewActivity activity = open("Music", true);
        DrawingView view = ((PageSlider) activity.findViewById(R.id.photoSlider)).findViewWithTag("drawOverLay1");
        // With drawings on, Notebooks.create gives the page a drawing that is red at (60, 60), and
        // that drawing is in the overlay when the page opens.
        assertEquals(Color.RED, view.getBitmap().getPixel(60, 60));

        click(activity, R.id.menuDraw);
        click(activity, R.id.colorBlack);
        stroke(view, 20, 60, 120, 60);
        assertEquals(Color.BLACK, view.getBitmap().getPixel(60, 60));
        // Undo after the first stroke brings back the loaded drawing rather than an empty overlay.
        click(activity, R.id.drawMenuUndo);
        assertEquals(Color.RED, view.getBitmap().getPixel(60, 60));

        // undo after a confirmed clear brings the drawing back
        click(activity, R.id.drawMenuDelete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A cleared pixel reads as 0, fully transparent.
        assertEquals(0, view.getBitmap().getPixel(60, 60));
        click(activity, R.id.drawMenuUndo);
        assertEquals(Color.RED, view.getBitmap().getPixel(60, 60));
    }

    private static NotepadViewActivity open(String name, boolean drawings) {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // Colour 5 and a single page; the drawings flag decides whether that page gets a drawing.
        return ReadNotepadTest.open(Notebooks.create(context, name, 5, 1, drawings), name, 5);
    }

    private static String drawPath(NotepadViewActivity activity) {
        // The cursor from getPhotos is read where it stands, on its first row, which is the only
        // page of these notebooks. notepadId is the id the activity was opened with.
        Cursor row = new NotepadDatabase(activity).getPhotos(activity.getIntent().getIntExtra("notepadId", 0));
        return row.getString(row.getColumnIndex("drawPath"));
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(NotepadViewActivity activity, int id) {
        // Idling after the click lets work the view's handlers post finish before the next step.
        activity.findViewById(id).performClick();
        idle();
    }

    private static void stroke(View view, float x1, float y1, float x2, float y2) {
        // One down, ten moves and one up, all sharing the down time t, with event times t+1 to
        // t+11, so the view sees one continuous gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 10; i++) {
            // Each move is a tenth further along the line: from (20, 40) to (120, 40), i=5 gives
            // (70, 40).
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE,
                    x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 11, MotionEvent.ACTION_UP, x2, y2, 0));
        idle();
    }
}
