/*
 * Exercises the three export formats end to end. Each test builds a notepad with drawings, opens
 * ShareActivity at a page, changes the selection, picks a format row (0 images, 1 PDF, 2 ZIP) and
 * reads the files behind the content URIs of the send intent inside the chooser. The same row is
 * then used from the select-notepad screen in mode 2 to export the whole notepad. The helpers
 * choose, file, text and zip unwrap the chooser, map a provider URI back to a file, and read PDF
 * pages or the zipped database, so assertions check the produced files, not UI state. setUp
 * registers an activity whose filter matches the send intents.
 */
package zaltazo.photoClassNotebook.jobs;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tom_roush.pdfbox.cos.COSName;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.text.PDFTextStripper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import app.notebook.storage.NotepadDatabase;
import zaltazo.photoClassNotebook.Activities.SelectNotepadActivity;
import zaltazo.photoClassNotebook.Activities.ShareActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 6, 7, 8: pages shared as images, a PDF or a ZIP, chosen in ShareActivity (as the notepad
 * view's share button starts it) or the whole notepad from the select-notepad screen in mode 2.
 * The select-notepad cells wobble forever: with Robolectric's running choreographer each frame asks
 * for the next at once and idle() never returns. So the choreographer is paused and the main looper
 * only moves by bounded clock steps (a pending layout pass holds back plain messages until then).
 */
@RunWith(RobolectricTestRunner.class)
public class SharePagesTest {

    /**
     * Assigned in setUp before each test.
     */
    Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // one external storage, as on a device: Robolectric puts the public DCIM elsewhere
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // Paused for the same reason as in the select-notepad test, since that screen is used here
        // in mode 2.
        ShadowChoreographer.setPaused(true);
        // Runs AsyncTask work inline on the calling thread, so an export is done by the time the
        // clock step that collects its intent ends.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Called after the storage directory is moved and before any share URI is made.
        Notebooks.forgetFileProviderRoots();
        // An activity that exists only in the package manager shadow; its filter takes both send
        // actions, the default category and any type, so every share intent built here has a
        // matching target.
        ComponentName target = new ComponentName("com.example.mail", "com.example.mail.Send");
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(target);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addAction(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("*/*");
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(target, filter);
    }

    @Test
    public void chosenPagesAsImages() throws Exception {
        int id = Notebooks.create(context, "Biology", 2, 3, true);
        // Removing page 3's drawing makes it the plain case: its shared URI must point at
        // photo3.jpg itself, while page 2, still drawn on, is shared as a combined comb_ image.
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "notepads/Biology/draw3.png").delete();
        // Opened at pager position 2, which preselects a single page, as the title shows.
        ShareActivity share = openShare(id, "Biology", 2);
        assertEquals("1 page selected", share.getSupportActionBar().getTitle().toString());
        GridView grid = share.findViewById(R.id.sharePhotoList);
        // gridList toggles between one and two columns; each toggle needs frames to lay out again
        // before getNumColumns is read.
        shadowOf(share).clickMenuItem(R.id.gridList);
        frames();
        assertEquals(1, grid.getNumColumns());
        shadowOf(share).clickMenuItem(R.id.gridList);
        frames();
        assertEquals(2, grid.getNumColumns());
        shadowOf(share).clickMenuItem(R.id.selectAll);
        assertEquals("3 pages selected", share.getSupportActionBar().getTitle().toString());
        shadowOf(share).clickMenuItem(R.id.selectNone);
        // After selectNone, clicking children 1 and 2 selects the second and third pages.
        grid.getChildAt(1).findViewById(R.id.photo).performClick();
        grid.getChildAt(2).findViewById(R.id.photo).performClick();
        assertEquals("2 pages selected", share.getSupportActionBar().getTitle().toString());
        shadowOf(share).clickMenuItem(R.id.share);

        // Row 0 shares images; two pages give ACTION_SEND_MULTIPLE with a list of stream URIs in
        // page order.
        Intent send = choose(share, 0, Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        File combined = file(uris.get(0));
        assertFalse(combined.getName().endsWith("draw2.png"));
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "notepads/Biology/comb_photo2.jpg").getCanonicalFile(), combined.getCanonicalFile());
        // The sampled pixel must be strongly red, which the test reads as the drawing painted over
        // the photo.
        int pixel = BitmapFactory.decodeFile(combined.getPath()).getPixel(30, 40);
        assertTrue("drawing over the photo", Color.red(pixel) > 200 && Color.green(pixel) < 60);
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "notepads/Biology/photo3.jpg").getCanonicalFile(), file(uris.get(1)).getCanonicalFile());

        // The whole notepad from mode 2 yields all three pages, and each file must decode as a
        // bitmap.
        uris = fromSelectNotepad(0, Intent.ACTION_SEND_MULTIPLE).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, uris.size());
        for (Uri uri : uris) assertTrue(BitmapFactory.decodeFile(file(uri).getPath()) != null);
    }

    @Test
    public void chosenPagesAsPdf() throws Exception {
        int id = Notebooks.create(context, "History", 4, 3, true);
        Cursor pages = new NotepadDatabase(context).getPhotos(id);
        pages.moveToPosition(1);
        // The PDF must show this text with the emphasis marks, ellipsis characters and color tags
        // removed, as "Rome fell in 476 AD".
        new NotepadDatabase(context).updatePhotoText(pages.getInt(pages.getColumnIndex("_id")),
                "*Rome* _fell_ in \u2026476\u2026 [c=red]AD[/c]");
        pages.close();
        // Opened at position 0, where all three pages start selected; clicking the first cell then
        // deselects page 1 and leaves pages 2 and 3.
        ShareActivity share = openShare(id, "History", 0);
        assertEquals("3 pages selected", share.getSupportActionBar().getTitle().toString());
        GridView grid = share.findViewById(R.id.sharePhotoList);
        grid.getChildAt(0).findViewById(R.id.photo).performClick();
        // Date shown on the second cell, which is expected again on that page's PDF page.
        String date = ((TextView) grid.getChildAt(1).findViewById(R.id.date)).getText().toString();
        shadowOf(share).clickMenuItem(R.id.share);

        Intent send = choose(share, 1, Intent.ACTION_SEND);
        assertEquals("application/pdf", send.getType());
        try (PDDocument pdf = PDDocument.load(file(send.getParcelableExtra(Intent.EXTRA_STREAM)))) {
            // A title page plus one page for each of the two shared pages gives 3.
            assertEquals(3, pdf.getNumberOfPages());
            assertTrue(text(pdf, 1).contains("History"));
            int images = 0;
            // getPage is zero-based, so index 1 is the second PDF page, the first shared notepad
            // page; its resources must hold two images. Stripper pages are one-based, so text(pdf,
            // 2) reads that same page.
            for (COSName name : pdf.getPage(1).getResources().getXObjectNames()) images++;
            assertEquals("photo and drawing", 2, images);
            String second = text(pdf, 2);
            // "1/2" numbers it as the first of the two shared pages.
            assertTrue(second, second.contains(date) && second.contains("History") && second.contains("1/2"));
            assertTrue(second, second.contains("Rome fell in 476 AD"));
            assertTrue(text(pdf, 3).contains("note 3"));
        }

        // Whole notepad: a title page plus three pages gives 4, and the edited page is now the
        // third PDF page.
        Uri whole = fromSelectNotepad(1, Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM);
        try (PDDocument pdf = PDDocument.load(file(whole))) {
            assertEquals(4, pdf.getNumberOfPages());
            assertTrue(text(pdf, 3).contains("Rome fell in 476 AD"));
        }
    }

    @Test
    public void chosenPagesAsZip() throws Exception {
        int id = Notebooks.create(context, "Chemistry", 5, 3, true);
        // Position 2 preselects page 2, and the click on the third cell adds page 3.
        ShareActivity share = openShare(id, "Chemistry", 2);
        ((GridView) share.findViewById(R.id.sharePhotoList)).getChildAt(2).findViewById(R.id.photo).performClick();
        shadowOf(share).clickMenuItem(R.id.share);

        Intent send = choose(share, 2, Intent.ACTION_SEND);
        Map<String, String> rows = zip(send.getParcelableExtra(Intent.EXTRA_STREAM),
                "draw2.png", "draw3.png", "exportedNotepadDatabase.db", "photo2.jpg", "photo3.jpg");
        // Each photos row pairs a photo with its drawing and the "note N" text that
        // Notebooks.create gave the page.
        assertEquals("draw2.png note 2", rows.get("photo2.jpg"));
        assertEquals("draw3.png note 3", rows.get("photo3.jpg"));

        rows = zip(fromSelectNotepad(2, Intent.ACTION_SEND).getParcelableExtra(Intent.EXTRA_STREAM),
                "draw1.png", "draw2.png", "draw3.png", "exportedNotepadDatabase.db", "photo1.jpg", "photo2.jpg", "photo3.jpg");
        assertEquals("draw1.png note 1", rows.get("photo1.jpg"));

        // a chosen page's photo gone before the share: no archive that lacks it is sent
        new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "notepads/Chemistry/photo3.jpg").delete();
        // Shares again after page 3's photo is deleted; the export must start no chooser.
        shadowOf(share).clickMenuItem(R.id.share);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 0);
        frames();
        // The earlier chooser was already taken from this activity's queue, so null means this
        // attempt started nothing.
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    /** ShareActivity as NotepadViewActivity's share button starts it; page is the pager position. */
    ShareActivity openShare(int id, String folder, int page) {
        Intent start = new Intent(context, ShareActivity.class)
                .putExtra("notepadId", id).putExtra("notepadFolder", folder).putExtra("page", page);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, start).setup().get();
        // Lets the grid lay out, so getChildAt returns cells.
        frames();
        return share;
    }

    /** The whole first notepad from the select-notepad screen in mode 2 (share). */
    Intent fromSelectNotepad(int choice, String action) {
        // In mode 2 a cell click opens the export format dialog directly.
        Intent start = new Intent(context, SelectNotepadActivity.class).putExtra("mode", 2);
        SelectNotepadActivity select = Robolectric.buildActivity(SelectNotepadActivity.class, start).setup().get();
        frames();
        ((GridView) select.findViewById(R.id.notepadsGrid)).getChildAt(0).performClick();
        return choose(select, choice, action);
    }

    /** Picks a row of the export menu and returns the send intent wrapped in the chooser. */
    Intent choose(Activity activity, int choice, String action) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, 0);
        // Advances the clock so the work posted by the choice runs and starts the chooser.
        frames();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The real send intent travels inside the chooser as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, send.getAction());
        return send;
    }

    void frames() {
        // Each call moves the clock 100 ms, never to idle, so frames run without the endless
        // animation loop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** The file behind a content URI of the app's FileProvider (roots of res/xml/provider_paths). */
    File file(Uri uri) {
        // Every URI must come from the app's own provider authority.
        assertEquals("zaltazo.photoClassNotebook.provider", uri.getAuthority());
        // The first path segment names the provider root: "dcim" maps to the public DCIM folder,
        // and any other root maps to the app's files directory.
        String root = uri.getPathSegments().get(0);
        File base = root.equals("dcim") ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                : context.getFilesDir();
        // For the path /dcim/notepads/Biology/photo3.jpg, the root "dcim" has length 4; adding the
        // two slashes gives 6, which leaves notepads/Biology/photo3.jpg.
        File file = new File(base, uri.getPath().substring(root.length() + 2));
        assertTrue(file + " exists", file.isFile());
        return file;
    }

    String text(PDDocument pdf, int page) throws Exception {
        // With the start and end set to the same one-based page, the stripper returns only that
        // page's text.
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        return stripper.getText(pdf);
    }

    /** Checks the entry names and the exported notepad, returns its page rows: photo -> "drawing note". */
    Map<String, String> zip(Uri uri, String... names) throws Exception {
        // The database is copied out of the archive because SQLiteDatabase.openDatabase opens a
        // file path.
        File db = new File(context.getCacheDir(), "unzipped.db");
        try (ZipFile zip = new ZipFile(file(uri))) {
            // The TreeSet sorts the names, so callers must pass the expected names in sorted
            // order.
            TreeSet<String> entries = new TreeSet<>();
            for (ZipEntry entry : java.util.Collections.list(zip.entries())) entries.add(entry.getName());
            assertArrayEquals(names, entries.toArray());
            // REPLACE_EXISTING lets the same cache file serve the second call in a test.
            Files.copy(zip.getInputStream(zip.getEntry("exportedNotepadDatabase.db")), db.toPath(),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        Map<String, String> rows = new HashMap<>();
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = sql.rawQuery("SELECT notepad, notepadColor FROM allNotepads", null)) {
            assertTrue(c.moveToNext());
            // The one notepad row must keep the name and color given at creation.
            assertEquals("Chemistry 5", c.getString(0) + " " + c.getInt(1));
        }
        try (Cursor c = sql.rawQuery("SELECT photoPath, drawPath, textAbove FROM photos", null)) {
            while (c.moveToNext()) rows.put(c.getString(0), c.getString(1) + " " + c.getString(2));
        }
        sql.close();
        // The names hold a drawing and a photo per page plus the database, so 5 / 2 = 2 and 7 / 2
        // = 3 by integer division.
        assertEquals(names.length / 2, rows.size()); // one row per photo
        return rows;
    }
}
