/*
 * Wraps a Drive client to back up notepads to, and restore them from, per-notepad folders kept
 * under a Drive folder named notepads. Every Task method submits its work to one single-thread
 * executor, so backups, restores, listings and counts run one after another on a background
 * thread, and listener callbacks arrive on that thread. backup and restore take folder IDs, which
 * getOrCreateFolder and listNotepadFolders look up under the notepads root. Each page becomes one
 * Drive file per photo or drawing, or a text file when it has neither, and its data travels in the
 * file's properties and description.
 */
package app.drive;

import android.util.Log;

import app.notebook.storage.PhotoList;
import app.util.ImageUtil;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

// Class used to interact with the API
public class DriveSync {
    private final Drive driveService;
    /**
     * One worker thread serves every task, so a restore queued behind a backup starts only after
     * the backup has finished.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Both listeners may stay null; every call site checks before invoking them.
     */
    ProgressListener progressListener;
    RestoreListener restoreListener;

    public DriveSync(Drive driveService) {
        this.driveService = driveService;
    }

    // Clears the backup folder, then uploads every page of the notepad into it
    public Task<Void> backup(String folderId, final PhotoList photoList) {
        // An upload failure stops the backup and fails the returned task.
        return Tasks.call(executor, new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                deleteFolderContents(folderId);
                // The notepad's colour is stored under notepadColor; restore reads it back from
                // the first file of a folder and passes it to onNotepadColor.
                String color = String.valueOf(photoList.getNotepadColor());
                for (int i = 0; i < photoList.getCount(); i++){
                    String name = photoList.getPhotoName(i);
                    String drawName = photoList.getDrawFileName(i);
                    String photoPath = photoList.getPhotoPath(i);
                    String drawPath = photoList.getDrawPathString(i);

                    String photoDateString = photoList.getPhotoDate(i).toString();
                    String notes = photoList.getTextAbove(i);
                    String orderId = String.valueOf(photoList.getOrderId(i));
                    File fileInformation = new File();
                    fileInformation.setName(name);

                    List<String> parents = new ArrayList<>();
                    parents.add(folderId);

                    fileInformation.setParents(parents);
                    fileInformation.setMimeType("image/jpeg");

                    // One map serves as properties for both the photo and the drawing file of a
                    // page, so either file alone carries what restore needs to rebuild the page;
                    // photoPath holds the photo's file name, which restore uses as the page's
                    // photo name.
                    Map<String,String> properties = new HashMap<>();
                    properties.put("photoPath", name);
                    properties.put("drawPath", drawName);
                    properties.put("notepadColor", color);
                    properties.put("orderId", orderId);
                    properties.put("photoDate", photoDateString);

                    fileInformation.setProperties(properties);
                    // The page's text is kept in the Drive description rather than in properties.
                    fileInformation.setDescription(notes);

                    File drawInformation = new File();
                    drawInformation.setName(drawName);
                    drawInformation.setParents(parents);
                    drawInformation.setMimeType("image/png");
                    drawInformation.setProperties(properties);
                    drawInformation.setDescription(notes);

                    // A page with neither photo nor drawing becomes a metadata-only text file
                    // named after its order ID, e.g. orderId 7 gives 7.txt; no progress is
                    // reported for it.
                    if (name.equals("") & drawName.equals("")) {
                        fileInformation.setMimeType("text/plain");
                        fileInformation.setName(orderId + ".txt");
                        createFile(fileInformation);
                    } else {
                        if (!name.equals("")) {
                            java.io.File fileObj = new java.io.File(photoPath);
                            // Progress uses the 1-based page index, so a page with both a photo
                            // and a drawing reports the same count twice.
                            if (progressListener != null) {
                                progressListener.onProgress(photoList.getNotepadName(), i + 1, photoList.getCount());
                            }
                            uploadImage(fileObj, fileInformation);
                        }
                        if (!drawName.equals("")) {
                            java.io.File drawObj = new java.io.File(drawPath);
                            if (progressListener != null) {
                                progressListener.onProgress(photoList.getNotepadName(), i + 1, photoList.getCount());
                            }
                            uploadImage(drawObj, drawInformation);
                        }
                    }
                }
                return null;
            }
        });
    }


    /**
     * Errors are printed and rethrown, so a backup fails when a file cannot be created.
     */
    public void createFile(File fileInformation) throws IOException {
        // Sends metadata only, no content; backup uses it for text-only pages, whose notes live in
        // the description.
        try {
            driveService
                    .files()
                    .create(fileInformation)
                    .setFields("id")
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void ensureDirectory(String folderName) {
        // mkdirs also creates any missing parent directories; restore calls this first so
        // downloadFile can create files inside the notebook directory.
        java.io.File dir = new java.io.File(ImageUtil.notebookDir(folderName));
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    // Finds a folder based on the name. If the folder is not found, a new one is created using the name
    // Returns the folder's ID
    public Task<String> getOrCreateFolder(final String name) {
        return Tasks.call(executor, new Callable<String>() {
            @Override
            public String call() throws IOException {
                String notepadRootID;
                Drive.Files.List getNotepadFolder = driveService.files().list();
                // The first folder named notepads in the drive space is taken as the root;
                // listNotepadFolders repeats this exact lookup, so the two must stay in step.
                getNotepadFolder.setQ("mimeType = 'application/vnd.google-apps.folder' and name = 'notepads'");
                getNotepadFolder.setSpaces("drive");
                FileList notepadQuery = getNotepadFolder.execute();
                if (notepadQuery.getFiles().size() > 0) {
                    notepadRootID = notepadQuery.getFiles().get(0).getId();
                }
                else {
                    notepadRootID = createNotepadsFolder();
                }
                Drive.Files.List getFolderByName = driveService.files().list();
                // Backslashes are escaped before quotes so the backslash put in front of each
                // quote is not doubled; e.g. the name O'Brien becomes 'O\'Brien' in the query.
                // Only folders directly under the root match.
                String query = "mimeType = 'application/vnd.google-apps.folder' and name = '" + name.replace("\\", "\\\\").replace("'", "\\'") + "' and '" + notepadRootID + "' in parents";
                getFolderByName.setQ(query);
                getFolderByName.setSpaces("drive");
                FileList result = getFolderByName.execute();
                // No match creates the folder under the root; with several matches the first one
                // returned is used.
                if (result.getFiles().size() == 0) {
                    File folder = new File();
                    List<String> parents = new ArrayList<>();
                    parents.add(notepadRootID);
                    folder.setName(name);
                    folder.setMimeType("application/vnd.google-apps.folder");
                    folder.setParents(parents);
                    try {
                        File fold = driveService
                                .files()
                                .create(folder)
                                .setFields("id")
                                .execute();
                        return fold.getId();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A failed create is printed and yields an empty ID instead of failing the
                        // task.
                        return "";
                    }
                }
                else {
                    return result.getFiles().get(0).getId();
                }
            }
        });
    }

    /**
     * Created without parents, so the folder lands in the root of My Drive; a failed create is
     * printed and returns an empty string rather than throwing.
     */
    public String createNotepadsFolder(){
        File folder = new File();
        folder.setName("notepads");
        folder.setMimeType("application/vnd.google-apps.folder");
        try {
            File fold = driveService
                    .files()
                    .create(folder)
                    .setFields("id")
                    .execute();
            return fold.getId();

        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    // Called when backing up. To prevent multiple copies, all the files in the folder will be deleted before uploading new ones
    public void deleteFolderContents(String folderID) throws IOException {
        try {
            Drive.Files.List getAllFilesWithFolderID = driveService.files().list();
            getAllFilesWithFolderID.setQ("'" + folderID + "' in parents");
            // A single request of up to 1000 results, with no page token, supplies the files to
            // delete.
            getAllFilesWithFolderID.setPageSize(1000);
            getAllFilesWithFolderID.setSpaces("drive");
            FileList result = getAllFilesWithFolderID.execute();
            // Files are deleted one at a time; an IOException stops the remaining deletions and is
            // printed and rethrown, so the backup stops before uploading.
            for (File file : result.getFiles()) {
                driveService.files().delete(file.getId()).execute();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    // Downloads the file to the given path based on the file ID. If the file doesn't exist, it is created
    public void downloadFile(String fileID, String filePath) throws IOException {
        // The output stream truncates an existing file, so earlier content is replaced; the stream
        // is closed even when the download fails, leaving whatever was written, and the failure is
        // rethrown.
        try {
            java.io.File downloadedFile = new java.io.File(filePath);
            // createNewFile creates the file only when absent and throws if the parent directory
            // is missing, which restore avoids by calling ensureDirectory first.
            downloadedFile.createNewFile();
            try (FileOutputStream downloadedStream = new FileOutputStream(filePath)) {
                driveService.files().get(fileID).executeMediaAndDownloadTo(downloadedStream);
            }
        } catch (Exception e) {
            Log.e("DownloadFile: ", e.toString());
            throw e;
        }
    }

    // Queries the user's drive and returns a FileList object that contains all of their notepad folders
    public Task<FileList> listNotepadFolders() {
        return Tasks.call(executor, new Callable<FileList>() {

            @Override
            public FileList call() throws IOException {
                String notepadRootID;
                Drive.Files.List getNotepadFolder = driveService.files().list();
                getNotepadFolder.setQ("mimeType = 'application/vnd.google-apps.folder' and name = 'notepads'");
                getNotepadFolder.setSpaces("drive");
                FileList notepadQuery = getNotepadFolder.execute();
                if (notepadQuery.getFiles().size() > 0) {
                    notepadRootID = notepadQuery.getFiles().get(0).getId();
                }
                else {
                    // On an account with no notepads folder yet, merely listing creates the empty
                    // root.
                    notepadRootID = createNotepadsFolder();
                }
                Log.e("notepadRootID: ", notepadRootID);
                Drive.Files.List getNotepadChildren = driveService.files().list();
                // Only folders directly under the root are returned, at most 1000 in this single
                // request, and the FileList goes back to the caller unchanged.
                getNotepadChildren.setQ("mimeType = 'application/vnd.google-apps.folder' and '" + notepadRootID + "' in parents");
                getNotepadChildren.setPageSize(1000);
                getNotepadChildren.setSpaces("drive");
                return getNotepadChildren.execute();
            }
        });
    }

    // Shows the number of files present in each notepad folder
    public Task<ArrayList<Integer>> countFilesPerFolder(final FileList files) {
        return Tasks.call(executor, new Callable<ArrayList<Integer>>() {
            @Override
            public ArrayList<Integer> call() throws IOException {
                // Counts are index-aligned with files.getFiles(): nCount.get(k) belongs to the
                // k-th folder passed in, and every folder starts at zero.
                ArrayList<Integer> nCount = new ArrayList<Integer>();
                ArrayList<String> folderIDs = new ArrayList<String>();
                for (File folder : files.getFiles()) {
                    folderIDs.add(folder.getId());
                    nCount.add(0);
                }
                Boolean nextPage = true;
                // An empty token asks for the first page; each reply's nextPageToken feeds the
                // next request until a reply has none.
                String pageMarker = "";
                FileList getAllImagesInDrive;
                while (nextPage) {
                    Drive.Files.List getAllImagesWithInfo = driveService.files().list();
                    // The query spans the whole drive rather than just the notepad folders and
                    // asks only for parents to keep replies small; files are then matched to
                    // folders locally.
                    getAllImagesWithInfo.setQ("mimeType='image/jpeg' or mimeType='image/png' or mimeType='text/plain'");
                    getAllImagesWithInfo.setPageSize(1000);
                    getAllImagesWithInfo.setSpaces("drive");
                    getAllImagesWithInfo = getAllImagesWithInfo.setFields("nextPageToken, files(parents)");
                    getAllImagesWithInfo.setPageToken(pageMarker);
                    getAllImagesInDrive = getAllImagesWithInfo.execute();
                    pageMarker = getAllImagesInDrive.getNextPageToken();
                    if (pageMarker == null) {
                        nextPage = false;
                    }
                    for (File file : getAllImagesInDrive.getFiles()) {
                        // Only the first parent is counted; a file without parents or outside the
                        // notepad folders is not counted.
                        if (file.getParents() == null) {
                            continue;
                        }
                        String folderID = file.getParents().get(0);
                        // E.g. with folders [A, B], a file whose first parent is B turns the
                        // counts from [0, 0] into [0, 1]. A page backed up with both a photo and a
                        // drawing adds two, so these are file counts, not page counts.
                        int position = folderIDs.indexOf(folderID);
                        if (position == -1) {
                            continue;
                        }
                        Integer currentCount = nCount.get(position);
                        currentCount += 1;
                        nCount.set(position, currentCount);
                    }
                }
                return nCount;
            }
        });
    }

    // Iterates through the details of all the files within a folder and then calls methods to download them
    public Task<Void> restore(final ArrayList<String> filesToRestoreIDs, final ArrayList<String> filesToRestoreNames, final ArrayList<Integer> nids) {
        return Tasks.call(executor, new Callable<Void>() {
            @Override
            public Void call() throws IOException {
                // The three lists are read at the same index: the Drive folder ID, the local
                // notebook name used for directories and progress, and the nid handed back to
                // RestoreListener.
                for (int i = 0; i < filesToRestoreIDs.size(); i++) {
                    String fileID = filesToRestoreIDs.get(i);
                    String fileName = filesToRestoreNames.get(i);
                    ensureDirectory(fileName);
                    FileList imagesToCopy;
                    Drive.Files.List getAllFilesInParent = driveService.files().list();
                    String query = "(mimeType='image/jpeg' or mimeType='image/png' or mimeType='text/plain') and '" + fileID + "' in parents";
                    getAllFilesInParent.setQ(query);
                    getAllFilesInParent.setPageSize(1000);
                    getAllFilesInParent.setSpaces("drive");
                    // Only the fields restore reads are requested; file contents are fetched
                    // separately by downloadFile.
                    query = "files(name, mimeType, id, description, properties)";
                    getAllFilesInParent = getAllFilesInParent.setFields(query);
                    imagesToCopy = getAllFilesInParent.execute();
                    // Backup writes the same notepadColor on every file of a folder, so the first
                    // file is enough; an empty folder leaves the notepad's colour as it is.
                    if (imagesToCopy.getFiles().size() > 0) {
                        String notepadColorString = imagesToCopy.getFiles().get(0).getProperties().get("notepadColor");
                        if (restoreListener != null) {
                            restoreListener.onNotepadColor(nids.get(i), notepadColorString);
                        }
                    }

                    int totalImageCount = imagesToCopy.getFiles().size();
                    int restoredImageCount = 0;
                    String savePath;

                    for(File file : imagesToCopy.getFiles()) {
                        // The counter rises before the path check, so skipped files still count
                        // toward progress.
                        restoredImageCount++;
                        if (restoreListener != null) {
                            restoreListener.onFileProgress(fileName, restoredImageCount, totalImageCount);
                        }
                        String pPath = "";
                        Log.e("Copy", "Copying File " + file.getName() + " to " + filesToRestoreNames.get(i));
                        // Text files are never downloaded; their page is rebuilt from properties
                        // and description alone.
                        if (file.getMimeType().equals("image/jpeg") | file.getMimeType().equals("image/png")) {
                            savePath = ImageUtil.photoPath(fileName, file.getName());
                            // Canonical paths catch names such as ../other.jpg that would resolve
                            // outside the notebook's directory; such files are neither downloaded
                            // nor reported as pages.
                            if (!isInsideDirectory(ImageUtil.notebookDir(fileName), savePath)) {
                                Log.e("Copy", "Skipping file " + file.getName() + " outside of " + fileName);
                                continue;
                            }
                            pPath = file.getName();
                            downloadFile(file.getId(), savePath);
                        }
                        if (restoreListener != null) {
                            String photoPath = file.getProperties().get("photoPath");
                            String drawPath = file.getProperties().get("drawPath");
                            String orderId = file.getProperties().get("orderId");
                            String photoDate = file.getProperties().get("photoDate");

                            String notes = file.getDescription();
                            // The stored photo name wins over the downloaded file's name
                            if (photoPath != null) {
                                pPath = photoPath;
                            }
                            if (drawPath == null) {
                                drawPath = "";
                            }
                            Log.e("OrderID: ", orderId);
                            // Since | binds tighter than &&, this reads: orderId is not -1 and
                            // (the file is not a PNG or has no photo name). For a page with both
                            // images the JPEG reports it and the PNG, whose photoPath property is
                            // non-empty, is skipped; a drawing-only page reports through its PNG
                            // because its photo name is empty, and a text file reports with no
                            // photo.
                            if (!orderId.equals("-1") && !file.getMimeType().equals("image/png") | pPath.equals("")) {
                                restoreListener.onPageRestored(nids.get(i), orderId, photoDate, pPath, drawPath, notes);
                            }
                        }
                    }
                    // Called once per notebook, after all of that folder's files have been
                    // processed.
                    ImageUtil.makeIcon(fileName);
                }
                return null;
            }
        });
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    // Returns true if the given file path resolves to a location within the given directory
    private static boolean isInsideDirectory(String dirPath, String filePath) {
        try {
            String dir = new java.io.File(dirPath).getCanonicalPath();
            String target = new java.io.File(filePath).getCanonicalPath();
            // Appending the separator stops a sibling such as /notes/ab from passing as inside
            // /notes/a, and also means the directory itself does not count as inside.
            String prefix = dir.endsWith(java.io.File.separator) ? dir : dir + java.io.File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so its file is skipped.
            return false;
        }
    }

    public void setRestoreListener(RestoreListener restoreListener){
        this.restoreListener = restoreListener;
    }

    // Uploads an image to the user's drive. This is called in the method backup()
    public void uploadImage (java.io.File image, File imageInformation) throws IOException {
        try {
            // Content is always sent as image/jpeg; the mimeType that backup set on
            // imageInformation travels separately in the metadata.
            FileContent imageFile = new FileContent("image/jpeg", image);
            driveService
                    .files()
                    .create(imageInformation, imageFile)
                    .setFields("id")
                    .execute();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

}
