/*
 * Drives the home screen's remove-ads menu item in two states and checks the notepad banner after
 * each. The banner helper opens a notepad through the home grid's click handler, builds a fresh
 * NotepadViewActivity from the intent that click started, and reads the ad view's visibility. The
 * order matters: the first click is made while unpaid, then the purchase flag is set before the
 * second click and the simulated purchase result. Finally a rebuilt MainActivity shows whether the
 * hidden state comes from the saved preference rather than the live purchase state.
 */
package zaltazo.photoClassNotebook.jobs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import config.AppConfig;
import d.b.a.a.a.c_2;
import zaltazo.photoClassNotebook.Activities.MainActivity;
import zaltazo.photoClassNotebook.Activities.NotepadViewActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: "remove ads" keeps the ads while unpaid; a paid subscription hides the banner, also after a restart. */
@RunWith(RobolectricTestRunner.class)
public class RemoveAdsTest {

    /**
     * Product id passed to the purchase hook, both when the test marks it paid and when the reset
     * marks it unpaid.
     */
    private static final String SUBSCRIPTION = "classnotebookssubscription";
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs after every test, even a failing one, so the static purchase state set here does not
     * carry into other tests in the same process.
     */
    @After
    public void unpaid() {
        c_2.setPurchasedForTest(SUBSCRIPTION, false);
    }

    @Test
    public void paidSubscriptionHidesBannerAndIsSaved() {
        int id = Notebooks.create(context, "History", 1, 1, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the work posted during setup finish before the menu is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.removeAds);
        shadowOf(Looper.getMainLooper()).idle();
        // With no purchase, the click leaves the banner shown.
        assertEquals(View.VISIBLE, banner(main, id));

        c_2.setPurchasedForTest(SUBSCRIPTION, true);
        shadowOf(main).clickMenuItem(R.id.removeAds);
        // the answer of the purchase screen the billing client opens
        shadowOf(main).callOnActivityResult(32459, Activity.RESULT_OK, new Intent());
        // The toast and the false "showAds" preference both come from handling that result; the
        // banner check then builds a new notepad screen, which must read the stored preference.
        assertEquals("Thank you! Ads are now hidden.", ShadowToast.getTextOfLatestToast());
        assertFalse(context.getSharedPreferences("showAds", 0).getBoolean("showAds", true));
        assertEquals(View.GONE, banner(main, id));

        // a new process, with the store unreachable, keeps the saved choice
        c_2.setPurchasedForTest(SUBSCRIPTION, false);
        AppConfig.soundEnabled = true;
        // A second MainActivity stands in for a restart; the purchase flag is now false, so a GONE
        // banner can only come from the stored preference.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner(main, id));
    }

    /** Opens the notepad from the home grid and returns its banner's visibility. */
    private static int banner(MainActivity main, int id) {
        // onNotepadClick only records a started intent, so getNextStartedActivity takes it and the
        // notepad screen is built from it by hand.
        main.onNotepadClick(id, "History");
        Intent open = shadowOf(main).getNextStartedActivity();
        NotepadViewActivity view = Robolectric.buildActivity(NotepadViewActivity.class, open).setup().get();
        // The test compares this value with View.VISIBLE or View.GONE.
        return view.findViewById(R.id.adView).getVisibility();
    }
}
