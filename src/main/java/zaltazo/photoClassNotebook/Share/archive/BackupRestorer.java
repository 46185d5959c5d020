/*
 * Restores a notebook from a zip archive. extractDatabase copies the entry named
 * exportedNotepadDatabase.db into a cleaned "dbs" folder. restoreBackup then imports that file
 * through NotepadDatabaseHelper and reads notepad 1's name, color and photo rows. It picks a
 * unique notebook name, unzips the archive into that notebook's folder, and then calls
 * saveImageEntries. saveImageEntries writes the photo rows through the shared NotepadDatabase
 * writer. The database must be extracted and imported before anything else, because the folder
 * name comes from it.
 */
package zaltazo.photoClassNotebook.Share.archive;

import app.notebook.storage.NotepadDatabase;
import app.notebook.storage.NotepadDatabaseHelper;
import app.notebook.storage.PhotoList;
import app.util.ImageUtil;

import android.content.Context;
import android.database.Cursor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class BackupRestorer {

    /**
     * Set only by restoreBackup, so it is null until that method has run.
     */
    NotepadDatabaseHelper database;
    Context context;
    /**
     * Created once per instance and shared by restoreBackup and saveImageEntries for every insert
     * and lookup.
     */
    NotepadDatabase dbWriter;

    public BackupRestorer(Context appContext) {
        context = appContext;
        dbWriter = new NotepadDatabase(appContext);
    }

    /**
     * Returns false on any IOException, including a missing zip file, which abandons the rest of
     * the unzip; entries already written stay on disk.
     */
    private boolean unzipTo(String _zipFile, String _targetLocation) {
        ZipInputStream zin;
        try (FileInputStream fin = new FileInputStream(_zipFile)) {

            BufferedInputStream bufIn = new BufferedInputStream(fin);
            zin = new ZipInputStream(bufIn);
            ZipEntry zipEntry;


            while ((zipEntry = zin.getNextEntry()) != null) {
                String zName = zipEntry.getName();

                File fileLocation = new File(_targetLocation);
                // mkdir creates only the last folder level, so the folder's parent must already
                // exist for file entries to be written.
                if (!fileLocation.isDirectory()) {
                    try {
                        fileLocation.mkdir();
                    } catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
                File unzipFile = new File(_targetLocation + "/" + zName);

                // Skip entries that would end up outside the target folder
                if (!unzipFile.getCanonicalPath().startsWith(fileLocation.getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Zip entry can be folder (with trailing "/") or file
                if (zipEntry.isDirectory())
                    unzipFile.mkdirs();
                else {
                    byte[] buffer = new byte[4096];
                    // An existing file at this path is overwritten; if the entry's parent folder
                    // does not exist, the open throws and the whole unzip returns false.
                    try (FileOutputStream fileOut = new FileOutputStream(unzipFile)) {
                        BufferedOutputStream bufOut =
                                new BufferedOutputStream(fileOut, buffer.length);
                        int size;
                        // read returns -1 at the end of the current entry, not the archive, so the
                        // outer loop moves on to the next entry.
                        while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
                            bufOut.write(buffer, 0, size);
                        }
                        bufOut.flush();
                        bufOut.close();
                    }
                }
            }
            zin.close();

        } catch (FileNotFoundException fnfe) {
            fnfe.printStackTrace();
            return false;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns false if the archive has no database entry, if the imported database has no
     * notepads, or if the unzip fails; only notepad id 1 is restored.
     */
    public boolean restoreBackup(String zipFile) {
        File dbFilePath = ImageUtil.getCleanDir(context,"dbs");
        int extracted = extractDatabase(dbFilePath, zipFile);
        if (extracted<0) {
            return false;
        }

        database = new NotepadDatabaseHelper(context);
        // This file name must match the one extractDatabase writes into the same folder.
        database.importDatabase(new File(dbFilePath+"//exportedNotepadDatabase.db"));

        if (!database.hasNotepads()) {
            return false;
        }
        String _notepadName = database.getNotepadName(1);
        Cursor _curPhotos = database.queryPhotos(1);
        int _color= database.getNotepadColor(1);

        // The name returned here is used for the destination folder, the new notepad row and the
        // id lookup in saveImageEntries, so all three agree.
        String name = dbWriter.uniqueName(_notepadName);

        String dstFolderPath = ImageUtil.notebookDir(name);

        if (!unzipTo(zipFile,dstFolderPath)) {
            if (_curPhotos != null) _curPhotos.close();
            return false;
        }

        // The row is added before saveImageEntries, which finds the notepad id by this name.
        dbWriter.addNotepad(name);
        saveImageEntries(_curPhotos,_color,name);
        if (_curPhotos != null) _curPhotos.close();
        if (ImageUtil.hasCover(name)) {
            ImageUtil.makeIcon(name);
        }

        return true;
    }


    /**
     * The four lists are read at the same index i, and the photo list's size bounds the loop. A
     * null photo or drawing file is stored as an empty name. The loop index is passed as a string,
     * so the third entry gets "2".
     */
    public void saveImageEntries(Cursor src, int color, String name) {
        PhotoList photoList = new PhotoList(1, name, color, src);

        int notepadId = dbWriter.getNotepadId(name);

        ArrayList<File> foundDraws = photoList.getDrawFiles();
        ArrayList<File> foundPhotos = photoList.getPhotoFiles();
        ArrayList<Long> foundDates = photoList.getPhotoDates();
        ArrayList<String> foundTexts = photoList.getTextsAbove();

        for (int i = 0; i < foundPhotos.size(); i++) {
            File currentPhoto = foundPhotos.get(i);
            File currentDraw = foundDraws.get(i);
            String picName = "";
            String drawName = "";
            if (currentPhoto != null) {
                picName =  currentPhoto.getName();
            }
            if (currentDraw != null) {
                drawName =  currentDraw.getName();
            }
            dbWriter.addPhotoWithDraw(
                    notepadId,
                    String.valueOf(i),
                    String.valueOf(foundDates.get(i)),
                    picName,
                    drawName,
                    foundTexts.get(i)
            );
        }
        dbWriter.updateNotepadColor(notepadId, color);
    }

    /**
     * Returns -1 when the zip cannot be read or has no entry named exactly
     * exportedNotepadDatabase.db. Otherwise it returns the count of all other entries, folders
     * included. For example, the database plus 3 images returns 3. A repeated database entry
     * overwrites the earlier copy.
     */
    public int extractDatabase(File dstFolderPath, String _zipFile) {
        int fileCount = 0;
        try (FileInputStream fin = new FileInputStream(_zipFile)) {

            BufferedInputStream bufIn = new BufferedInputStream(fin);
            ZipInputStream zin = new ZipInputStream(bufIn);
            ZipEntry zipEntry;
            boolean found = false;
            while ((zipEntry = zin.getNextEntry()) != null) {
                String zName = zipEntry.getName();
                if (zName.equals("exportedNotepadDatabase.db")) {
                    File unzipFile = new File(dstFolderPath.toString() + "/" + zipEntry.getName());
                    byte[] buffer = new byte[4096];
                    try (FileOutputStream fileOut = new FileOutputStream(unzipFile)) {
                        BufferedOutputStream bufOut = new BufferedOutputStream(fileOut, buffer.length);
                        int size;
                        while ((size = zin.read(buffer, 0, buffer.length)) != -1) {
                            bufOut.write(buffer, 0, size);
                        }
                        bufOut.flush();
                        bufOut.close();
                    }
                    found = true;
                } else {
                    fileCount += 1;
                }
            }
            zin.close();
            if (!found) {
                return -1;
            }
        } catch (Exception exc) {
            return -1;
        }
        return (fileCount);
    }

    /**
     * Uses the same cleaned "dbs" folder that restoreBackup imports from.
     */
    public int extractDatabaseToDbDir(String zipFile) {
        File dbFilePath = ImageUtil.getCleanDir(context, "dbs");
        return extractDatabase(dbFilePath, zipFile);
    }
}
