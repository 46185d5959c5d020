/*
 * Tests backing notepads up to Google Drive and restoring them, against a DriveStubServer that
 * serves HTTP locally. setUp points the app at that server through the driveRootUrl preference and
 * adds a Google account for sign-in; tearDown stops the server. Each test opens its screen from
 * MainActivity's menu, plays the account chooser with signIn, ticks the one listed notepad and
 * presses the button. It then checks the notification, the progress dialog and the result: what
 * the server holds after a backup, or the database rows and file bytes after a restore. The Drive
 * work runs on other threads, so waitFor polls while draining the main looper.
 */
package zaltazo.photoClassNotebook.jobs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.android.gms.tasks.Task;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import app.drive.DriveSync;
import app.drive.stub.DriveStubServer;
import app.notebook.storage.NotepadDatabase;
import app.notebook.storage.PhotoList;
import config.AppConfig;
import zaltazo.photoClassNotebook.Activities.GDBackupActivity;
import zaltazo.photoClassNotebook.Activities.GDRestoreBackupActivity;
import zaltazo.photoClassNotebook.Activities.MainActivity;
import zaltazo.photoClassNotebook.Notebooks;
import zaltazo.photoClassNotebook.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 13: sign in, tick a notepad, its pages land in its Drive folder, with progress. Job 14: a
 * notepad backed up to Drive and gone locally comes back through the restore screen.
 */
@RunWith(RobolectricTestRunner.class)
public class DriveBackupRestoreTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for each test method, so every test gets its own server.
     */
    private final DriveStubServer server = new DriveStubServer();

    @Before
    public void setUp() throws Exception {
        // The server is started on port 0; getUrl reports where it listens, and that URL is what
        // the app is given.
        server.start(0);
        // commit writes synchronously, so the preference is in place before any activity reads it.
        context.getSharedPreferences("config", 0).edit().putString("driveRootUrl", server.getUrl()).commit();
        // The account that signIn later returns from the chooser has to exist on the device.
        shadowOf(AccountManager.get(context)).addAccount(new Account("a@b.c", "com.google"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void backupUploadsCheckedNotepadIntoItsFolder() throws Exception {
        // Biology gets colour 3 and two pages with drawings. Physics gets one page without
        // drawings and is left unticked, so it must not reach Drive.
        Notebooks.create(context, "Biology", 3, 2, true);
        Notebooks.create(context, "Physics", 5, 1, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.backup);
        // The intent MainActivity started is used to build the backup screen, so the screen gets
        // the same extras.
        GDBackupActivity backup = Robolectric.buildActivity(GDBackupActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        signIn(backup);
        GridView grid = backup.findViewById(R.id.notepadListView);
        // The adapter appears after the list loads in the background, so the test waits for it
        // rather than reading it at once.
        waitFor(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getCount());
        TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.textAbove);
        assertEquals("Biology", name.getText().toString());

        // Clicking the first cell ticks Biology for backup.
        grid.getAdapter().getView(0, null, grid).performClick();
        Button button = backup.findViewById(R.id.backupButton);
        button.performClick();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 314 shows while the backup runs; it is gone once the button is enabled
        // again.
        assertEquals("Backing up notepads", shadowOf(notifications).getNotification(314).extras.getString("android.title"));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // The button is enabled again when the backup has finished, and by then the progress
        // dialog is closed.
        waitFor(button::isEnabled);
        assertFalse(progress.isShowing());
        // The backup counts pages, 2 of 2, while the restore below counts files, 4 of 4.
        assertEquals("Biology 2/2", shadowOf((ProgressDialog) progress).getMessage().toString());
        assertEquals(0, shadowOf(notifications).size());

        Drive drive = drive();
        // Two folders only: the notepads root and Biology inside it, with no folder for Physics.
        List<File> folders = drive.files().list().setQ("mimeType = 'application/vnd.google-apps.folder'")
                .setFields("files(id, name, parents)").execute().getFiles();
        assertEquals(2, folders.size());
        assertEquals("notepads", folders.get(0).getName());
        assertEquals("Biology", folders.get(1).getName());
        assertEquals(folders.get(0).getId(), folders.get(1).getParents().get(0));
        // A TreeMap sorts the files by name, so the check does not depend on the order in which
        // the server lists them.
        TreeMap<String, File> files = new TreeMap<>();
        for (File f : drive.files().list().setQ("'" + folders.get(1).getId() + "' in parents")
                .setFields("files(id, name, description)").execute().getFiles()) {
            files.put(f.getName(), f);
        }
        assertEquals("[draw1.png, draw2.png, photo1.jpg, photo2.jpg]", files.keySet().toString());
        // The page's note travels as the Drive file's description.
        assertEquals("note 2", files.get("photo2.jpg").getDescription());
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        // The uploaded photo must match the local file byte for byte.
        drive.files().get(files.get("photo1.jpg").getId()).executeMediaAndDownloadTo(photo);
        assertArrayEquals(Files.readAllBytes(new java.io.File(AppConfig.getNotepadPath("Biology"), "photo1.jpg").toPath()),
                photo.toByteArray());
    }

    @Test
    public void restoreBringsBackPagesDrawingsNotesDatesAndColour() throws Exception {
        NotepadDatabase db = new NotepadDatabase(context);
        int id = Notebooks.create(context, "Biology", 3, 2, true);
        // A snapshot of the page rows, to compare with what the restore recreates.
        List<String> pages = rows(db, id);
        java.io.File dir = new java.io.File(AppConfig.getNotepadPath("Biology"));
        // The notebook folder is moved here rather than deleted, so the restored files can be
        // compared with the originals.
        java.io.File saved = new java.io.File(dir.getParentFile(), "saved");
        // Backed up as GDBackupActivity does it, then removed from the device.
        DriveSync sync = new DriveSync(drive());
        Task<String> folder = sync.getOrCreateFolder("Biology");
        // DriveSync's tasks finish on other threads, so each one is awaited before the next step.
        waitFor(folder::isComplete);
        Task<Void> upload = sync.backup(folder.getResult(), new PhotoList(id, "Biology", 3, db.getPhotos(id)));
        waitFor(upload::isComplete);
        // With the database rows gone and the folder moved away, the restore has to rebuild
        // everything from Drive.
        db.deleteNotepad(id);
        assertTrue(dir.renameTo(saved));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.restoreBackup);
        GDRestoreBackupActivity restore = Robolectric.buildActivity(GDRestoreBackupActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        signIn(restore);
        GridView grid = restore.findViewById(R.id.notepadListView);
        waitFor(() -> grid.getAdapter() != null);
        // Only Biology was backed up, so the restore list has one cell.
        assertEquals(1, grid.getAdapter().getCount());
        TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.textAbove);
        TextView count = grid.getAdapter().getView(0, null, grid).findViewById(R.id.numPhotos);
        assertEquals("Biology", name.getText().toString());
        // The count is of the files in the backup folder: two photos and two drawings.
        assertEquals("Pages: 4", count.getText().toString());

        grid.getAdapter().getView(0, null, grid).performClick();
        Button button = restore.findViewById(R.id.restoreButton);
        button.performClick();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Restoring notepads", shadowOf(notifications).getNotification(314).extras.getString("android.title"));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        waitFor(button::isEnabled);
        assertFalse(progress.isShowing());
        // Four of four files: the two photos and the two drawings.
        assertEquals("Biology 4/4", shadowOf(progress).getMessage().toString());
        assertEquals(0, shadowOf(notifications).size());

        // The notepad comes back under an id looked up by its name, and its colour 3 is kept.
        int restored = db.getNotepadId("Biology");
        assertEquals(3, db.getNotepadColor(restored));
        // The order, date, photo, drawing and note of every page match the snapshot taken before
        // the backup.
        assertEquals(pages, rows(db, restored));
        // Every one of the four saved files must be restored byte for byte; the file name serves
        // as the failure message.
        assertEquals(4, saved.list().length);
        for (String file : saved.list()) {
            assertArrayEquals(file, Files.readAllBytes(new java.io.File(saved, file).toPath()), Files.readAllBytes(new java.io.File(dir, file).toPath()));
        }

        // The restore screen's menu leads to the backup screen.
        shadowOf(restore).clickMenuItem(R.id.backup);
        assertEquals(GDBackupActivity.class.getName(), shadowOf(restore).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each page of the notepad as "order|date|photo|drawing|note", in page order. */
    private static List<String> rows(NotepadDatabase db, int id) {
        List<String> rows = new ArrayList<>();
        Cursor c = db.getPhotos(id);
        // moveToFirst returns false on an empty cursor, so a notepad without pages gives an empty
        // list.
        for (boolean more = c.moveToFirst(); more; more = c.moveToNext()) {
            rows.add(c.getInt(c.getColumnIndex("orderId")) + "|" + c.getLong(c.getColumnIndex("photoDate")) + "|"
                    + c.getString(c.getColumnIndex("photoPath")) + "|" + c.getString(c.getColumnIndex("drawPath"))
                    + "|" + c.getString(c.getColumnIndex("textAbove")));
        }
        c.close();
        return rows;
    }

    /** A Drive client of the test's own on the stand-in server. */
    private Drive drive() {
        // Every request carries a fixed bearer token, and the root URL sends requests to the stub
        // server instead of Google's.
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(),
                request -> request.getHeaders().setAuthorization("Bearer test"))
                .setRootUrl(server.getUrl()).setApplicationName("test").build();
    }

    /** Plays the account chooser that sign-in starts (after a delay, among other requests): the user picks a@b.c. */
    private static void signIn(Activity activity) throws InterruptedException {
        // A one-element array, because the lambda below can only capture effectively final
        // variables yet has to hand the intent out.
        Intent[] chooser = new Intent[1];
        waitFor(() -> {
            // Each poll takes the next started-for-result intent off the queue; intents that have
            // no component, or are not the account chooser, are passed over.
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null
                    && next.intent.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity")) {
                chooser[0] = next.intent;
            }
            return chooser[0] != null;
        });
        // Answers the chooser as the account picker would, with RESULT_OK and the account added in
        // setUp.
        shadowOf(activity).receiveResult(chooser[0], Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "a@b.c"));
    }

    /** Runs the main looper while the Drive work runs on its own threads, until done (at most ~20 s). */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 passes of 20 ms, about 20 s; each pass drains the main looper so callbacks
        // posted from the worker threads run.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last drain after the loop, then the assert fails the test if the condition never
        // came true.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
