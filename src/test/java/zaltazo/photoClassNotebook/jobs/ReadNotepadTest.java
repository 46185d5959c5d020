/*
 * A Robolectric test of reading a notepad in its ViewPager, together with static helpers that
 * other test classes use to open a notepad and find the page on screen. Pager item 0 is the cover,
 * and item n is page n, found by the "drawOverLay"+n tag. settle plays frames by hand so scrolls
 * finish before the current item is read. The test turns pages with the nav buttons and a fake
 * drag, jumps to the cover through the long-press picker, and checks that a reopened notepad
 * starts on the item shown last.
 */
package zaltazo.photoClassNotebook.jobs;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 15: read a notepad page by page; it reopens on the last page viewed; "go to page". */
@RunWith(RobolectricTestRunner.class)
public class ReadNotepadTest {

    @Test
    public void pagesTurnAndNotepadReopensOnLastPage() {
        int id = Notebooks.create(RuntimeEnvironment.getApplication(), "History", 2, 3, true);
        ActivityController<NotepadViewActivity> controller = start(id, "History", 2);
        NotepadViewActivity activity = controller.get();
        ViewPager pager = pager(activity);
        // Four items: the cover plus three pages. The notepad opens on the last one, labelled "3 /
        // 3".
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());
        assertEquals("3 / 3", ((TextView) shown(pager).findViewById(R.id.orderId)).getText().toString());
        assertNotNull(((ImageView) shown(pager).findViewById(R.id.photo)).getDrawable());

        // Left, left, right moves the pager 3 to 2 to 1 to 2.
        activity.findViewById(R.id.left_nav).performClick();
        activity.findViewById(R.id.left_nav).performClick();
        activity.findViewById(R.id.right_nav).performClick();
        settle(pager);
        assertEquals(2, pager.getCurrentItem());

        // a swipe to the right turns back one page, curling it
        pager.beginFakeDrag();
        // Six steps of a tenth of the width each drag 60 percent to the right, past halfway, so
        // the pager settles one page back. Between steps, 20 ms pass so the curl can update the
        // page's translationX.
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            pager.fakeDragBy(pager.getWidth() / 10f);
        }
        assertNotEquals(0f, shown(pager).getTranslationX());
        pager.endFakeDrag();
        settle(pager);
        assertEquals(1, pager.getCurrentItem());

        // "go to page": the cover
        activity.findViewById(R.id.left_nav).performLongClick();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker numbers = find(picker.getWindow().getDecorView(), NumberPicker.class);
        // The picker runs from 0 to 3, with 0 as the cover.
        assertEquals(3, numbers.getMaxValue());
        numbers.setValue(0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(pager);
        // The cover shows the notepad name in capitals.
        assertEquals("HISTORY", ((TextView) shown(pager).findViewById(R.id.coverTitle)).getText().toString());
        // The pager is moved to item 1 before destroying, and the reopened notepad must start
        // there.
        activity.findViewById(R.id.right_nav).performClick();

        controller.pause().stop().destroy();
        assertEquals(1, pager(open(id, "History", 2)).getCurrentItem());
    }

    static ActivityController<NotepadViewActivity> start(int id, String name, int color) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NotepadViewActivity.class)
                .putExtra("notepadId", id).putExtra("notepadFolder", name).putExtra("notepadColor", color);
        ActivityController<NotepadViewActivity> controller = Robolectric.buildActivity(NotepadViewActivity.class, intent).setup();
        // Settling after setup lets the scroll to the stored page finish before anyone reads the
        // current item.
        settle(pager(controller.get()));
        return controller;
    }

    /** Opens the notepad as the home grid does. */
    static NotepadViewActivity open(int id, String name, int color) {
        return start(id, name, color).get();
    }

    static ViewPager pager(NotepadViewActivity activity) {
        return activity.findViewById(R.id.photoPager);
    }

    /** Plays the frames Robolectric does not draw, so the pager's scroll runs to its end. */
    static void settle(ViewPager pager) {
        // Sixty 16 ms frames advance the clock by 960 ms, and computeScroll moves the scroller on
        // each frame.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            pager.computeScroll();
        }
    }

    /** The page view the pager shows now. */
    static View shown(ViewPager pager) {
        int item = pager.getCurrentItem();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // The cover is recognised by its coverTitle, and every other page by its drawOverLay
            // tag.
            if (item == 0 ? child.findViewById(R.id.coverTitle) != null : child.findViewWithTag("drawOverLay" + item) != null) {
                return child;
            }
        }
        // Returns null when no child matches, for example when the current item's page has not
        // been attached yet.
        return null;
    }

    /**
     * Depth-first search that returns the first view of the given type, checking a parent before
     * its children, or null if there is none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
