/*
 * Exercises DriveSync against a local HTTP server that answers Drive REST calls; a fresh server is
 * started for each test. Notepads are built on disk and in the database through Notebooks and
 * NotepadDatabase, then backed up with the same two calls GDBackupActivity makes. Results are
 * checked through a plain Drive client, or restored through a RestoreListener that records each
 * callback as a string. drive(pageSize) builds clients, and await blocks on DriveSync's Tasks,
 * turning a failure into an AssertionError that carries the cause.
 */
package app.drive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.android.gms.tasks.Task;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.drive.stub.DriveStubServer;
import app.notebook.storage.NotepadDatabase;
import app.notebook.storage.PhotoList;
import app.util.ImageUtil;
import zaltazo.photoClassNotebook.Notebooks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** DriveSync's rules: counting over listing pages, repeated backups, page kinds, names leaving the folder. */
@RunWith(RobolectricTestRunner.class)
public class DriveSyncTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DriveStubServer server = new DriveStubServer();
    /**
     * Synchronized because the listener adds entries on DriveSync's thread while the test thread
     * reads the list after await.
     */
    private final List<String> restored = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server, stopped in tearDown, so Drive files never carry over
        // between tests.
        server.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void countFilesPerFolderSumsEveryListingPage() throws Exception {
        DriveSync sync = new DriveSync(drive(0));
        backup(sync, Notebooks.create(context, "A", 0, 2, true), "A", 0);
        backup(sync, Notebooks.create(context, "B", 1, 1, false), "B", 1);
        // An image of the user's own outside the notepad folders is not counted.
        drive(0).files().create(new File().setName("own.jpg").setMimeType("image/jpeg")).execute();

        // A Drive that answers listings two files at a time: six files come in three pages.
        DriveSync paged = new DriveSync(drive(2));
        // The counts below line up with this list: element i is the number of files in folder i.
        FileList folders = await(paged.listNotepadFolders());
        assertEquals("A", folders.getFiles().get(0).getName());
        assertEquals("B", folders.getFiles().get(1).getName());
        // Expects [4, 1]. With two files per listing page, A's four can only be reached by summing
        // every page, and own.jpg, outside both folders, adds to neither count.
        assertEquals(Arrays.asList(4, 1), await(paged.countFilesPerFolder(folders)));
    }

    @Test
    public void repeatedBackupReplacesFolderAndEveryKindOfPageComesBack() throws Exception {
        NotepadDatabase db = new NotepadDatabase(context);
        int id = Notebooks.create(context, "Chem", 2, 1, true);
        Notebooks.image(new java.io.File(ImageUtil.notebookDir("Chem"), "d2.png"), Color.BLUE, Bitmap.CompressFormat.PNG);
        // Order 2 gets only a drawing, with an empty photo path, and order 3 gets only text,
        // matching the restored lines for pages 2 and 3 below.
        db.addPhotoWithDraw(id, "2", "1000", "", "d2.png", "");
        db.addPhotoWithDraw(id, "3", "2000", "", "", "only text");
        DriveSync sync = new DriveSync(drive(0));
        String folderId = backup(sync, id, "Chem", 2);
        // The second backup returns the same folder id, and the listing below shows it left one
        // file per page rather than duplicates.
        assertEquals(folderId, backup(sync, id, "Chem", 2));

        List<String> names = new ArrayList<>();
        // Drive's query syntax for every child of the folder.
        for (File f : drive(0).files().list().setQ("'" + folderId + "' in parents").execute().getFiles()) {
            names.add(f.getName());
        }
        Collections.sort(names);
        // Files are named by page kind: a photo jpg, a drawing png, and a text-only page named by
        // its order id plus .txt, here 3.txt.
        assertEquals("[3.txt, d2.png, draw1.png, photo1.jpg]", names.toString());

        // A photo page with its drawing is one page; a drawing-only and a text-only page come back too.
        sync.setRestoreListener(recorder());
        // Restoring into a notepad with another name, Chem2 with id 9, means every file must come
        // back through Drive, not from the Chem folder already on disk.
        await(sync.restore(list(folderId), list("Chem2"), list(9)));
        Collections.sort(restored);
        // Each line is nid, orderId, photoPath, drawPath and notes joined by spaces, so empty
        // fields show as doubled spaces. The colour line reports colour 2, taken from the backup.
        assertEquals("[9 1 photo1.jpg draw1.png note 1, 9 2  d2.png , 9 3   only text, color 9 2]", restored.toString());
        for (String file : new String[]{"photo1.jpg", "draw1.png", "d2.png"}) {
            // Byte-for-byte equality shows that images are uploaded and downloaded unchanged.
            assertArrayEquals(Files.readAllBytes(new java.io.File(ImageUtil.notebookDir("Chem"), file).toPath()),
                    Files.readAllBytes(new java.io.File(ImageUtil.notebookDir("Chem2"), file).toPath()));
        }
    }

    @Test
    public void restoreSkipsNamesOutsideTheNotebookFolder() throws Exception {
        DriveSync sync = new DriveSync(drive(0));
        // The folder is filled with upload() rather than backup, so names that backup would never
        // produce can be put into it.
        String folderId = await(sync.getOrCreateFolder("Trip"));
        byte[] jpeg = Files.readAllBytes(Notebooks.image(new java.io.File(context.getCacheDir(), "p.jpg"),
                Color.GREEN, Bitmap.CompressFormat.JPEG).toPath());
        upload(folderId, "p.jpg", "1", jpeg);
        // This name climbs out of the folder; restore must not write it into the notebooks root.
        upload(folderId, "../x.jpg", "2", jpeg);

        sync.setRestoreListener(recorder());
        await(sync.restore(list(folderId), list("Trip"), list(7)));
        assertFalse(new java.io.File(ImageUtil.getNotepadsDir(), "x.jpg").exists());
        assertArrayEquals(jpeg, Files.readAllBytes(new java.io.File(ImageUtil.notebookDir("Trip"), "p.jpg").toPath()));
        Collections.sort(restored);
        // Only p.jpg's page is reported. Its notes "note" come from the description, and colour 5
        // comes from the notepadColor property that upload sets.
        assertEquals("[7 1 p.jpg  note, color 7 5]", restored.toString());
    }

    @Test
    public void backupLeavesTheTrashAloneAndFailsWhenAnUploadFails() throws Exception {
        // A file the user put in the trash stays there.
        String trashed = drive(0).files().create(new File().setName("old.txt").setTrashed(true)).execute().getId();
        int id = Notebooks.create(context, "Art", 0, 1, false);
        backup(new DriveSync(drive(0)), id, "Art", 0);
        // Fetching by id still finds the file, so the backup neither deleted it nor emptied the
        // trash.
        assertEquals("old.txt", drive(0).files().get(trashed).execute().getName());

        // The server refuses the page's upload: the backup fails instead of reporting success.
        DriveSync refused = new DriveSync(new Drive.Builder(new NetHttpTransport(), new GsonFactory(), request -> {
            request.getHeaders().setAuthorization("Bearer test");
            request.getUrl().setRawPath(request.getUrl().getRawPath().replace("/upload/", "/refused/"));
        }).setRootUrl(server.getUrl()).setApplicationName("test").build());
        // await wraps the failed Task's exception in an AssertionError, so its cause is the HTTP
        // error from the refused upload.
        AssertionError failed = assertThrows(AssertionError.class, () -> backup(refused, id, "Art", 0));
        assertTrue(failed.getCause() instanceof HttpResponseException);
    }

    @Test
    public void repeatedBackupOfALongNotepadKeepsOneFilePerPage() throws Exception {
        NotepadDatabase db = new NotepadDatabase(context);
        int id = Notebooks.create(context, "Long", 0, 0, false);
        for (int i = 2; i <= 120; i++) {
            // Adds 119 text-only pages at orders 2 to 120.
            db.addPhotoWithDraw(id, String.valueOf(i), "1000", "", "", "text " + i);
        }
        DriveSync sync = new DriveSync(drive(0));
        backup(sync, id, "Long", 0);
        backup(sync, id, "Long", 0);
        // After two backups the single folder must hold exactly 120 files, so the second run
        // replaced the first rather than adding to it.
        assertEquals(Arrays.asList(120), await(sync.countFilesPerFolder(await(sync.listNotepadFolders()))));
    }

    @Test
    public void folderNamedWithAnApostropheIsFoundAgain() throws Exception {
        DriveSync sync = new DriveSync(drive(0));
        // The apostrophe also delimits quoted names in Drive queries, so this checks that the
        // second call finds the folder instead of creating another.
        String folderId = await(sync.getOrCreateFolder("Tom's"));
        assertEquals(folderId, await(sync.getOrCreateFolder("Tom's")));
        assertEquals("Tom's", drive(0).files().get(folderId).execute().getName());
    }

    @Test
    public void restoringAnEmptyFolderSucceeds() throws Exception {
        DriveSync sync = new DriveSync(drive(0));
        String folderId = await(sync.getOrCreateFolder("Empty"));
        sync.setRestoreListener(recorder());
        await(sync.restore(list(folderId), list("Empty"), list(4)));
        // No page and no colour callback are recorded, yet await still returned, so the restore
        // Task succeeded.
        assertEquals("[]", restored.toString());
    }

    /** Backs a notepad up as GDBackupActivity does; returns its folder id. */
    private String backup(DriveSync sync, int id, String name, int color) throws Exception {
        String folderId = await(sync.getOrCreateFolder(name));
        await(sync.backup(folderId, new PhotoList(id, name, color, new NotepadDatabase(context).getPhotos(id))));
        return folderId;
    }

    /** Puts an image into a Drive folder with the properties backup gives it. */
    private void upload(String folderId, String name, String order, byte[] content) throws Exception {
        Map<String, String> properties = new HashMap<>();
        properties.put("photoPath", name);
        properties.put("drawPath", "");
        properties.put("notepadColor", "5");
        properties.put("orderId", order);
        properties.put("photoDate", "1000");
        // The description carries the page notes, as the restored "note" field shows.
        File meta = new File().setName(name).setParents(list(folderId)).setMimeType("image/jpeg")
                .setProperties(properties).setDescription("note");
        drive(0).files().create(meta, new ByteArrayContent("image/jpeg", content)).execute();
    }

    private RestoreListener recorder() {
        return new RestoreListener() {
            public void onFileProgress(String notepad, int current, int total) {
            }

            public void onPageRestored(int nid, String orderId, String photoDate, String photoPath, String drawPath, String notes) {
                // Fields are joined by single spaces, which is why empty fields appear as runs of
                // spaces in the expected strings.
                restored.add(nid + " " + orderId + " " + photoPath + " " + drawPath + " " + notes);
            }

            public void onNotepadColor(int nid, String color) {
                restored.add("color " + nid + " " + color);
            }
        };
    }

    /** A Drive client for the stand-in; pageSize > 0 makes every listing answer that many files a page. */
    private Drive drive(int pageSize) {
        return new Drive.Builder(new NetHttpTransport(), new GsonFactory(), request -> {
            request.getHeaders().setAuthorization("Bearer test");
            // Only requests carrying a pageSize parameter, which are the listings, are rewritten;
            // 0 leaves the server's own page size.
            if (pageSize > 0 && request.getUrl().containsKey("pageSize")) {
                request.getUrl().set("pageSize", pageSize);
            }
        }).setRootUrl(server.getUrl()).setApplicationName("test").build();
    }

    @SafeVarargs
    private static <T> ArrayList<T> list(T... items) {
        // Returns a growable ArrayList rather than the fixed-size Arrays.asList view.
        return new ArrayList<>(Arrays.asList(items));
    }

    /** Waits (at most ~20 s) for work on DriveSync's thread. */
    private static <T> T await(Task<T> task) throws InterruptedException {
        for (int i = 0; i < 1000 && !task.isComplete(); i++) {
            Thread.sleep(20);
        }
        // A timeout fails here. A failed Task instead throws its exception as the cause of an
        // AssertionError, which the refused-upload test inspects.
        assertTrue(task.isComplete());
        if (!task.isSuccessful()) {
            throw new AssertionError(task.getException());
        }
        return task.getResult();
    }
}
