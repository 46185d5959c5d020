package zaltazo.photoClassNotebook.jobs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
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
import static org.robolectric.Shadows.shadowOf;

/** Job 19: tapping the page date changes it; an unreadable date shows a message and keeps the old one. */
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
        day.clear();
        day.set(2021, Calendar.MARCH, 14);
        String typed = DateUtil.formatDate(day.getTimeInMillis());
        enterDate(slider, typed);
        assertEquals(day.getTimeInMillis(), (long) db.getPhotoDate(photoId));
        assertEquals(typed, dateField(slider).getText().toString());

        enterDate(slider, "next tuesday");
        assertEquals(context.getString(R.string.invalid_date), ShadowToast.getTextOfLatestToast());
        assertEquals(day.getTimeInMillis(), (long) db.getPhotoDate(photoId));
        assertEquals(typed, dateField(slider).getText().toString());
    }

    private static EditText dateField(PageSlider slider) {
        View page = (View) slider.findViewWithTag("drawOverLay" + slider.getCurrentItem()).getParent();
        return page.findViewById(R.id.photoDate);
    }

    private static void enterDate(PageSlider slider, String text) {
        dateField(slider).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText edit = dialog.findViewById(R.id.textAbove);
        assertEquals(dateField(slider).getText().toString(), edit.getText().toString());
        edit.setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
