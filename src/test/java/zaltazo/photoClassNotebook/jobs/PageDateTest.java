/*
 * A Robolectric test of changing a page's date. It opens a notepad through ReadNotepadTest.open,
 * taps the current page's date field, types into the dialog that opens and confirms. Text produced
 * by DateUtil.formatDate is stored as that day's millis and shown exactly as typed. Text that
 * cannot be read raises the invalid_date toast and leaves both the database and the field as they
 * were. Every tap is a real touch sent to the decor view at the centre of the target view.
 */
package zaltazo.photoClassNotebook.jobs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import app.notebook.storage.NotepadDatabase;
import app.util.DateUtil;
import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.PageSlider.PageSlider;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 19: tapping the page date changes it; an unreadable date shows a message and keeps the old one.
 * Taps go through the window, so anything lying over the date (or the Back button) fails the test.
 */
@RunWith(RobolectricTestRunner.class)
public class PageDateTest {

    @Test
    public void dateChangesAndUnreadableDateIsRefused() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        int id = Notebooks.create(context, "Physics", 4, 2, false);
        NotepadViewActivity activity = ReadNotepadTest.open(id, "Physics", 4);
        PageSlider slider = activity.findViewById(R.id.photoSlider);
        NotepadDatabase db = new NotepadDatabase(context);
        int photoId = slider.getCurrentPhotoId();

        Calendar day = Calendar.getInstance();
        // clear() zeroes every field, including the time of day, so the millis mark the very start
        // of the day in the default time zone and can be compared exactly with the stored value.
        day.clear();
        day.set(2021, Calendar.MARCH, 14);
        // Typing the app's own formatted text keeps the test independent of the locale's date
        // format.
        String typed = DateUtil.formatDate(day.getTimeInMillis());
        enterDate(activity, slider, typed);
        assertEquals(day.getTimeInMillis(), (long) db.getPhotoDate(photoId));
        assertEquals(typed, dateField(slider).getText().toString());

        // This opens the dialog a second time, and enterDate checks that it is filled with the
        // date saved a moment ago.
        enterDate(activity, slider, "next tuesday");
        assertEquals(context.getString(R.string.invalid_date), ShadowToast.getTextOfLatestToast());
        assertEquals(day.getTimeInMillis(), (long) db.getPhotoDate(photoId));
        assertEquals(typed, dateField(slider).getText().toString());

        // The Back button is also tapped through the window, so a view lying over it would take
        // the tap and the activity would not finish.
        tap(activity, activity.findViewById(R.id.backButton));
        assertTrue(activity.isFinishing());
    }

    private static EditText dateField(PageSlider slider) {
        // The tag "drawOverLay"+item is set on a child of each page, with item 0 being the cover,
        // so its parent is the page root that holds photoDate.
        View page = (View) slider.findViewWithTag("drawOverLay" + slider.getCurrentItem()).getParent();
        return page.findViewById(R.id.photoDate);
    }

    private static void enterDate(Activity activity, PageSlider slider, String text) {
        tap(activity, dateField(slider));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = dialog.findViewById(R.id.textAbove);
        // The dialog must open filled with the date the field shows now.
        assertEquals(dateField(slider).getText().toString(), edit.getText().toString());
        edit.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, so the save and the field update are done before
        // the caller checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's tap at the view's centre, sent through the activity's window. */
    private static void tap(Activity activity, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // getLocationInWindow gives the top-left corner in window coordinates; half the width and
        // height are added to reach the centre.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up event follows 50 ms after the down, well short of a long press, so the window
        // treats the pair as a tap.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
