/*
 * Creates one notepad and opens it from MainActivity's grid. It then builds the
 * NotepadViewActivity from the captured intent and advances the clock past the delayed ad request.
 * The test checks that the banner view is visible, has height, and starts exactly where the photo
 * slider ends.
 */
package zaltazo.photoClassNotebook.jobs;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import zaltazo.photoClassNotebook.Activities.MainActivity;
import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 12: while ads are on, the notepad view shows the banner below its pages. */
@RunWith(RobolectricTestRunner.class)
public class AdBannerTest {

    @Test
    public void bannerBelowPagesWhileAdsOn() {
        Context context = RuntimeEnvironment.getApplication();
        // One notepad makes position 0 of the home grid a cell that opens it.
        Notebooks.create(context, "Geography", 4, 1, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GridView grid = main.findViewById(R.id.notepadsGrid);
        // A fresh cell is made from the adapter and clicked, since the grid itself is not laid out
        // with children here.
        grid.getAdapter().getView(0, null, grid).performClick();
        // The launch is captured and not run, so the view activity is then built with that same
        // intent.
        Intent open = shadowOf(main).getNextStartedActivity();

        NotepadViewActivity view = Robolectric.buildActivity(NotepadViewActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the ad is requested after 1 s
        View banner = view.findViewById(R.id.adView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        // A positive height shows the banner really takes space in the layout.
        assertTrue(banner.getHeight() > 0);
        // Equal edges mean the banner sits directly under the page slider with no gap or overlap.
        assertEquals(banner.getTop(), view.findViewById(R.id.photoSlider).getBottom());
    }
}
