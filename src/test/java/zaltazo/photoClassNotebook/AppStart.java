/*
 * Launches MainActivity under Robolectric, prints the visible view tree and options menu to
 * standard output, and saves a PNG of the rendered window. The test drives the build and setup,
 * then lets queued main-looper work run. Only after that does it walk the decor view recursively
 * with print and draw it, so both the printout and the image show the settled screen.
 */
package zaltazo.photoClassNotebook;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

import zaltazo.photoClassNotebook.Activities.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as its host does: MainActivity built under Robolectric. Prints what the screen
 * shows and writes a PNG of it to target/screen.png. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        dalvik.system.CloseGuard.setEnabled(false); // the app leaves cursors open; keep the output readable
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets runnables posted during setup run first, so the printed tree and the image show
        // their results.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen of " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        print(root, "  ");
        Menu menu = shadowOf(activity).getOptionsMenu();
        for (int i = 0; menu != null && i < menu.size(); i++) {
            System.out.println("  menu: " + menu.getItem(i).getTitle());
        }
        // The decor view must already have a non-zero width and height from setup's layout, since
        // Bitmap.createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Wrote target/screen.png");
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with its whole subtree, so hidden
        // children never print.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id carry View.NO_ID, which is -1, so the positive check leaves them
        // unnamed.
        String id = view.getId() > 0 ? safeName(view) : "";
        // Only TextView and its subclasses, such as buttons and edit fields, show their text in
        // quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        String label = view.getContentDescription() != null ? " [" + view.getContentDescription() + "]" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text + label);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    /**
     * Some ids have no resource entry, for example ids made at run time, and the lookup then
     * throws; such views print with no name.
     */
    private static String safeName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
