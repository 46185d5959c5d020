/*
 * Loads one notepad's pages from a photos cursor into memory and resolves their files on disk. The
 * constructor copies each row into a PhotoRecord, then loadFiles fills photoFiles and drawFiles
 * with one File per record at the same index, null where the file is absent. Getters read these
 * parallel lists by index, and most list-valued getters turn a null file into an empty string.
 * keepEntries filters all three lists together so the index alignment survives filtering.
 */
package app.notebook.storage;

import config.AppConfig;
import app.util.DateUtil;
import app.util.ImageUtil;
import app.util.MarkupUtil;

import android.database.Cursor;

import java.io.File;
import java.util.ArrayList;

public class PhotoList {
    /**
     * Pages in cursor order; a cursor from getPhotos delivers them sorted by orderId.
     */
    private final ArrayList<PhotoRecord> entries = new ArrayList<>();
    private final ArrayList<File> photoFiles = new ArrayList<>();
    private final ArrayList<File> drawFiles = new ArrayList<>();
    /**
     * Notepad name, color and, when present, cover and icon files.
     */
    private final ExportState info = new ExportState();

    public PhotoList(int id, String notepadName, int notepadColor, Cursor cursor) {
        info.notepadColor = notepadColor;
        info.notepadName = notepadName;
        // A null cursor leaves the list empty and skips both the cover check and folder creation.
        if (cursor == null) {
            return;
        }
        if (ImageUtil.hasCover(notepadName)) {
            info.hasCover = true;
            info.coverFile = ImageUtil.coverFile(notepadName);
            info.iconFile = ImageUtil.iconFile(notepadName);
        }
        // moveToFirst rewinds a cursor that was already advanced; an empty cursor still runs
        // loadFiles so the notepad folder gets created.
        if (cursor.getCount() <= 0 || !cursor.moveToFirst()) {
            loadFiles(notepadName);
            return;
        }
        do {
            PhotoRecord photo = new PhotoRecord();
            photo.id = cursor.getInt(cursor.getColumnIndex("_id"));
            photo.orderId = cursor.getInt(cursor.getColumnIndex("orderId"));
            photo.photoPath = cursor.getString(cursor.getColumnIndex("photoPath"));
            photo.textAbove = cursor.getString(cursor.getColumnIndex("textAbove"));
            photo.photoDate = cursor.getLong(cursor.getColumnIndex("photoDate"));
            // A missing drawPath column, a read error or SQL NULL all end up as an empty name.
            try {
                photo.drawPath = cursor.getString(cursor.getColumnIndex("drawPath"));
            } catch (Exception ignored) {
                photo.drawPath = "";
            }
            if (photo.drawPath == null) {
                photo.drawPath = "";
            }
            this.entries.add(photo);
        } while (cursor.moveToNext());
        loadFiles(notepadName);
    }

    // resolves each entry's photo and drawing file; missing files are stored as null
    private void loadFiles(String notepadName) {
        this.photoFiles.clear();
        // The folder is DCIM/notepads/<name> from AppConfig.getNotepadPath and is created when
        // absent.
        File notepadFile = new File(AppConfig.getNotepadPath(notepadName));
        if (!notepadFile.exists()) {
            notepadFile.mkdirs();
        }

        for (int i = 0; i < this.entries.size(); i++) {
            // An empty photoPath resolves to the folder itself, which isFile rejects, so pages
            // without a photo get null.
            File photoFile = new File(notepadFile, this.entries.get(i).photoPath);
            if (photoFile.isFile()) {
                this.photoFiles.add(photoFile);
            } else {
                this.photoFiles.add(null);
            }
            File drawFile = new File(notepadFile, this.entries.get(i).drawPath);
            if (drawFile.isFile()) {
                this.drawFiles.add(drawFile);
            } else {
                this.drawFiles.add(null);
            }
        }
    }

    public int getCount() {
        return this.entries.size();
    }

    public String getPhotoPath(int index) {
        try {
            // Returns null both for an out-of-range index and for a missing file, because
            // getAbsolutePath on null throws.
            return this.photoFiles.get(index).getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Photo paths come first, then drawing paths, so with n pages index i is page i's photo and
     * n+i its drawing; missing files appear as "".
     */
    public ArrayList<String> getAllPaths() {
        ArrayList<String> paths = new ArrayList<>();

        for (int i = 0; i < this.photoFiles.size(); i++) {
            if (this.photoFiles.get(i) != null) {
                paths.add(this.photoFiles.get(i).getAbsolutePath());
            } else {
                paths.add("");
            }
        }

        for (int i = 0; i < this.drawFiles.size(); i++) {
            if (this.drawFiles.get(i) != null) {
                paths.add(this.drawFiles.get(i).getAbsolutePath());
            } else {
                paths.add("");
            }
        }

        return paths;
    }

    public File getDrawFile(int index) {
        try {
            return this.drawFiles.get(index);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the live list rather than a copy, so any change by the caller breaks its index
     * alignment with entries.
     */
    public ArrayList<File> getDrawFiles() {
        return this.drawFiles;
    }

    /**
     * Throws for an out-of-range index, unlike getDrawFile.
     */
    public String getDrawFileName(int index) {
        if (this.drawFiles.get(index) != null) {
            return this.drawFiles.get(index).getName();
        }
        return "";
    }

    public ArrayList<String> getDrawPaths() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < this.drawFiles.size(); i++) {
            result.add(this.drawFiles.get(i) != null ? this.drawFiles.get(i).getAbsolutePath() : "");
        }
        return result;
    }

    public String getDrawPathString(int index) {
        if (this.drawFiles.get(index) != null) {
            return this.drawFiles.get(index).toString();
        }
        return "";
    }

    public File getPhotoFile(int index) {
        try {
            return this.photoFiles.get(index);
        } catch (Exception e) {
            return null;
        }
    }

    public ArrayList<File> getPhotoFiles() {
        return this.photoFiles;
    }

    public ArrayList<String> getPhotoPathsOrEmpty() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < this.photoFiles.size(); i++) {
            result.add(this.photoFiles.get(i) != null ? this.photoFiles.get(i).getAbsolutePath() : "");
        }
        return result;
    }

    public int getNotepadColor() {
        return this.info.notepadColor;
    }

    public String getNotepadName() {
        return this.info.notepadName;
    }

    public PhotoRecord getEntry(int index) {
        return this.entries.get(index);
    }

    public int getOrderId(int index) {
        return this.entries.get(index).orderId;
    }

    public ArrayList<Long> getPhotoDates() {
        ArrayList<Long> result = new ArrayList<>();
        for (int i = 0; i < this.entries.size(); i++) {
            result.add(this.entries.get(i).photoDate);
        }
        return result;
    }

    public ArrayList<String> getFormattedDates() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < this.entries.size(); i++) {
            result.add(DateUtil.formatDate(this.entries.get(i).photoDate.longValue()));
        }
        return result;
    }

    public ArrayList<String> getTextsAbove() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < this.entries.size(); i++) {
            result.add(this.entries.get(i).textAbove);
        }
        return result;
    }

    public ArrayList<String> getDecodedTexts() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < this.entries.size(); i++) {
            result.add(MarkupUtil.stripMarkup(this.entries.get(i).textAbove));
        }
        return result;
    }

    public Long getPhotoDate(int index) {
        return this.entries.get(index).photoDate;
    }

    public String getPhotoName(int index) {
        if (this.photoFiles.get(index) != null) {
            return this.photoFiles.get(index).getName();
        }
        return "";
    }

    public ArrayList<String> getPhotoPaths() {
        ArrayList<String> result = new ArrayList<>();
        for (int i = 0; i < this.photoFiles.size(); i++) {
            result.add(this.photoFiles.get(i) != null ? this.photoFiles.get(i).getAbsolutePath() : "");
        }
        return result;
    }

    public int getEntryId(int index) {
        return this.entries.get(index).id;
    }

    public String getPhotoPathString(int index) {
        if (this.photoFiles.get(index) != null) {
            return this.photoFiles.get(index).toString();
        }
        return "";
    }

    /**
     * Maps a null textAbove to an empty string; an out-of-range index still throws.
     */
    public String getTextAbove(int index) {
        if (this.entries.get(index).textAbove != null) {
            return this.entries.get(index).textAbove;
        }
        return "";
    }

    /**
     * Rebuilds entries, photoFiles and drawFiles together so that they stay aligned by index, and
     * keeps their original order.
     */
    public void keepEntries(ArrayList<Integer> entryIds) {
        // Snapshots are needed because the final fields are cleared and refilled in place.
        ArrayList<PhotoRecord> oldEntries = new ArrayList<>(this.entries);
        ArrayList<File> oldPhotoFiles = new ArrayList<>(this.photoFiles);
        ArrayList<File> oldDrawFiles = new ArrayList<>(this.drawFiles);
        this.entries.clear();
        this.photoFiles.clear();
        this.drawFiles.clear();
        for (int i = 0; i < oldEntries.size(); i++) {
            PhotoRecord entry = oldEntries.get(i);
            Integer entryId = entry.id;
            File photoFile = oldPhotoFiles.get(i);
            // Ids match by value through Integer.equals; the result follows the old order, not the
            // order of entryIds, and duplicate ids have no extra effect.
            if (entryIds.contains(entryId)) {
                this.entries.add(entry);
                this.photoFiles.add(photoFile);
                this.drawFiles.add(oldDrawFiles.get(i));
            }
        }
    }
}
