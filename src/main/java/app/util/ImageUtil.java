/*
 * Loads, scales and saves bitmaps, and lays out where notebook photos live:
 * DCIM/notepads/<notebook> in public external storage. A file import decodes the source at reduced
 * size, turns it upright by its EXIF orientation, and caps it at 1200 pixels wide. It then writes
 * a JPEG at quality 85 to a uniquely named file, and the caller gets back only the file name.
 * Photos are named after their EXIF capture time when it parses, otherwise after the current time.
 * Each cover can have a small icon made from it, and directory deletion also removes entries from
 * the MediaStore.
 */
package app.util;

import app.notebook.util.MediaHelper;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Static helpers for loading, saving and scaling bitmaps, and for copying
 * image content between files, galleries and the app's storage locations.
 */
public class ImageUtil {

    // ----------------------------------------------------------------
    // Loading and scaling
    // ----------------------------------------------------------------

    /**
     * Load a bitmap at the given maximum dimension, correcting for EXIF
     * rotation so portrait photos are upright. Returns null if the file can't be decoded.
     */
    public static Bitmap loadScaledBitmap(File f, int maxSize) {
        // Stays 0 when EXIF can't be read, and getOrientationDegrees maps 0 to no rotation.
        int orientation = 0;
        try {
            ExifInterface ei = new ExifInterface(f.getAbsolutePath());
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            Log.e("Error loading Exif", e.getMessage());
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first pass fills only outWidth and outHeight and allocates no pixels, so the sample
        // size is known before the real decode.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        int width = options.outWidth;
        int height = options.outHeight;

        int newWidth;
        int newHeight;
        // The longer side becomes maxSize and the other keeps the ratio by integer division:
        // 4000x3000 at 1200 gives 1200x900, and 3000x4000 gives 900x1200.
        if (width > height) {
            newWidth = maxSize;
            newHeight = Math.round(height * maxSize / width);
        } else {
            newWidth = Math.round(width * maxSize / height);
            newHeight = maxSize;
        }

        width = options.outWidth;
        height = options.outHeight;
        int scale = calcSampleSize(width, height, newWidth, newHeight);

        Matrix matrix = new Matrix();
        matrix.postRotate(getOrientationDegrees(orientation));

        Bitmap result;
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        result = BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        if (result == null) {
            return null;
        }

        // For 90 and 270 degrees the new bitmap has width and height swapped.
        result = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, true);
        return result;
    }

    /**
     * Doubles the sample size while halving once more would still leave both sides above the
     * request, so the result is a power of two, and an image already within the request gets 1.
     * Trace for 4000x3000 to 1200x900: at 1, 1500>900 and 2000>1200, so it becomes 2; at 2, 750 is
     * not above 900, so it returns 2.
     */
    public static int calcSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            while ((height / 2) / sampleSize > reqHeight
                    && (width / 2) / sampleSize > reqWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * Normal, undefined and the mirrored or transposed EXIF values all return 0, so flips are
     * never applied.
     */
    static int getOrientationDegrees(int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            default:
                return 0;
        }
    }

    // ----------------------------------------------------------------
    // Saving
    // ----------------------------------------------------------------

    public static void saveJpeg(Bitmap bm, File file) {
        // Failures are logged, not thrown, so callers can't tell that a write failed; the stream
        // is closed in finally either way.
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            bm.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    Log.e("Error: ", e.getMessage());
                }
            }
        }
    }

    public static void savePng(Bitmap bm, File file) {
        // The write is bracketed by a timer started here and stopped with the label "saveDraw".
        OperationTimer timer = new OperationTimer();
        timer.start();

        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(file);
            // PNG is lossless and ignores the quality value.
            bm.compress(Bitmap.CompressFormat.PNG, 100, fOut);
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    Log.e("Error: ", e.getMessage());
                }
            }
        }
        timer.stop("saveDraw");
    }

    public static Bitmap scaleToWidth(Bitmap bm, int maxWidth) {
        try {
            int old_width = bm.getWidth();
            int old_height = bm.getHeight();
            // Only shrinks: 1600x1200 with maxWidth 1200 becomes 1200x900, and narrower images
            // come back unchanged. When the input is replaced it is recycled, so callers must use
            // only the returned bitmap. On any exception the bitmap is returned as it stands.
            if (old_width > maxWidth) {
                int new_height = Math.round(old_height * maxWidth / old_width);
                Bitmap rescaled = Bitmap.createScaledBitmap(bm, maxWidth, new_height, true);
                bm.recycle();
                bm = rescaled;
            }
        } catch (Exception e) {
        }
        return bm;
    }

    // ----------------------------------------------------------------
    // File and directory helpers
    // ----------------------------------------------------------------

    public static File getCleanDir(Context context, String dirName) {
        // Sits under the app's internal files directory; mkdirs is harmless when the directory
        // exists, and clearFiles then deletes its plain files but keeps subdirectories and their
        // contents.
        File dir = new File(context.getFilesDir(), dirName);
        dir.mkdirs();
        clearFiles(dir);
        return dir;
    }

    public static void clearFiles(File dir) {
        File[] directoryListing = dir.listFiles();
        for (File child : directoryListing) {
            if (!child.isDirectory()) {
                child.delete();
            }
        }
    }

    public static void deleteFile(File file) {
        try {
            file.delete();
        } catch (Exception ex) {
        }
    }

    public static void deletePath(String path) {
        File file = new File(path);
        try {
            file.delete();
        } catch (Exception ex) {
        }
    }

    public static void deleteDirectory(Context originatingActivity, String path) {
        File dir = new File(path);
        try{
            // A path that is a plain file skips the loop and is deleted by the final call.
            if (dir.isDirectory()) {
                for (String child : dir.list()) {
                    File file = new File(dir, child);
                    file.delete();
                    // Each child is removed from the MediaStore after it is deleted.
                    MediaHelper.removeFromMediaStore(file.getAbsolutePath(), originatingActivity.getContentResolver());
                }
            }
            // Only direct children were deleted, and deleting a directory succeeds only when it is
            // empty, so a nested subdirectory leaves this directory in place.
            dir.delete();
        }catch (Exception ex){
        }

    }

    public static String fileName(String pathname) {
        return new File(pathname).getName();
    }

    public static ArrayList<File> listNotebookFiles(String notebookDir) {
        // Resolves the notebook name to its folder under DCIM/notepads, then collects every file
        // beneath it at any depth.
        notebookDir = ImageUtil.notebookDir(notebookDir);
        return listFilesRecursive(new File(notebookDir));
    }

    private static ArrayList<File> listFilesRecursive(File dir) {
        ArrayList<File> result = new ArrayList<File>();
        File[] files = dir.listFiles();
        // A missing or unreadable directory gives null here, which becomes an empty list rather
        // than an exception.
        if (files == null) {
            return result;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                result.addAll(listFilesRecursive(f));
            } else {
                result.add(f);
            }
        }
        return result;
    }

    // ----------------------------------------------------------------
    // Notepad directory paths
    // ----------------------------------------------------------------

    public static String getNotepadsDir() {
        // photoPath, newPhotoFile and photoFileNamed spell this same DCIM/notepads path out again,
        // and saveImageToGallery uses it as the MediaStore relative path, so all of them must
        // change together.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() +
                File.separator +
                "notepads";
    }

    public static String notebookDir(String notebookName) {
        return getNotepadsDir() + File.separator + notebookName;
    }

    public static String photoPath(String notebookName, String fileName) {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() +
                File.separator +
                "notepads" +
                File.separator +
                notebookName + File.separator +
                fileName;
    }

    /**
     * "Trip" and "jpg" give "Trip_", then the ddMMyyyy_HHmmss stamp, then ".jpg"; calls in the
     * same second produce the same name.
     */
    public static String buildFileName(String notebookName, String suffix) {
        String timestamp = DateUtil.timestampForFile();
        return notebookName + "_" + timestamp + "." + suffix;
    }

    /**
     * Appends -1, -2 and so on before the extension until no file of that name exists: if a.jpg
     * and a-1.jpg exist, it returns a-2.jpg. The extension keeps its dot, and only the name is
     * returned.
     */
    public static String uniqueFileName(String path, String fileName) {
        int count = 0;
        String extension = getExtension(fileName);
        String template = stripExtension(fileName);
        File file = new File(path, fileName);
        while (file.exists()) {
            count++;
            String newFileName = template + "-" + count + extension;
            file = new File(path, newFileName);
        }
        return file.getName();
    }

    public static boolean hasCover(String notebookName) {
        File imFile = ImageUtil.coverFile(notebookName);
        return imFile.exists();
    }

    /**
     * Uses the current time stamp; uniqueFileName makes a second photo in the same second end in
     * "-1".
     */
    private static File newPhotoFile(String notebookName) {
        String timestamp = DateUtil.timestampForFile();
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() +
                File.separator +
                "notepads" +
                File.separator +
                notebookName + "/";
        String fileName = uniqueFileName(dirPath, notebookName + "_" + timestamp + ".jpg");
        return new File(dirPath, fileName);
    }

    /**
     * Names the file after the given EXIF-based stamp; two photos captured in the same second get
     * a "-1" suffix on the second one.
     */
    private static File photoFileNamed(String notebookName, String photoFileName) {
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() +
                File.separator +
                "notepads" +
                File.separator +
                notebookName + "/";
        String fileName = uniqueFileName(dirPath, notebookName + "_" + photoFileName + ".jpg");
        return new File(dirPath, fileName);
    }

    public static File coverFile(String notebookName) {
        return new File(notebookDir(notebookName) + File.separator + "main_notebook_cover.jpg");
    }

    public static File iconFile(String notebookName) {
        return new File(notebookDir(notebookName) + File.separator + "icon_main_notebook_cover.jpg");
    }

    /**
     * Does nothing without a cover. Otherwise it writes the cover decoded at a power-of-two
     * reduction aimed at 200 pixels, so the icon's longer side usually lands between about 200 and
     * 400 pixels; any existing icon is replaced.
     */
    public static void makeIcon(String notebookName) {
        File inputFile = coverFile(notebookName);
        File outputFile = ImageUtil.iconFile(notebookName);
        if (!inputFile.exists()) return;
        Bitmap bm = ImageUtil.loadScaledBitmap(inputFile, 200);
        ImageUtil.saveJpeg(bm, outputFile);
    }

    /**
     * Decodes at full size (sample size 1) and turns the image upright; returns null when the file
     * is missing or can't be decoded.
     */
    public static Bitmap loadIcon(String notebookName) {
        try {
            File imFile = iconFile(notebookName);
            if (imFile.exists()) {
                return ImageUtil.loadRotated(imFile, 1);
            }
        } catch (Exception ex) {
        }
        return null;
    }

    public static Bitmap loadCover(String notebookName) {
        try {
            File imFile = coverFile(notebookName);
            if (imFile.exists()) {
                return ImageUtil.loadRotated(imFile, 1);
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * Copies in 1 KB chunks and overwrites dst. Both streams are closed even when a read or write
     * fails, and the IOException still reaches the caller.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    // ----------------------------------------------------------------
    // Photo moving and naming
    // ----------------------------------------------------------------

    public static String copyPhotoToNotebook(String notebookName, String path) {
        File sourceFile = new File(path);
        // A missing DateTime tag makes readExifDate return null, which the parse turns into "",
        // the same as unreadable EXIF. Either way the name falls back to the current time.
        String orig_create_date = reformatExifDate(readExifDate(sourceFile));
        File destinationFile;
        if (orig_create_date.equals("")) {
            destinationFile = newPhotoFile(notebookName);
        } else {
            destinationFile = photoFileNamed(notebookName, orig_create_date);
        }

        // Shrinks in two steps: sampling brings the longer side near 1200, then scaleToWidth caps
        // the width at exactly 1200.
        Bitmap bm = loadScaledBitmap(sourceFile, 1200);
        // A source that can't be decoded gives null, and no file is written.
        if (bm == null) {
            return null;
        }
        bm = scaleToWidth(bm, 1200);
        saveJpeg(bm, destinationFile);
        bm.recycle();

        return destinationFile.getName();
    }

    public static String importImage(String notebookName, Context context) {
        // Reads a fixed temp.jpg in the app's external DCIM files folder, so that image must
        // already have been written there; the destination name is chosen before decoding.
        File externalFilesDir = context.getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM);
        File tempFile = new File(externalFilesDir, "temp.jpg");
        File destinationFile = newPhotoFile(notebookName);

        // Decoded at full size and turned upright before the width cap, unlike
        // copyPhotoToNotebook, which samples first.
        Bitmap bm = loadRotated(tempFile, 1);
        // A missing or undecodable temporary image gives null, and no file is written.
        if (bm == null) {
            return null;
        }
        bm = scaleToWidth(bm, 1200);
        saveJpeg(bm, destinationFile);
        if (bm != null) {
            bm.recycle();
        }

        return destinationFile.getName();
    }

    /**
     * Returns null only when the source can't be read or decoded. Once the MediaStore row is
     * inserted, the name is returned even if writing the pixels fails.
     */
    public static String saveImageToGallery(Uri uri, String notebookName, ContentResolver cr) {
        Bitmap selected;
        try {
            ParcelFileDescriptor parcelFileDescriptor =
                    cr.openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            // Decoded from the descriptor at full resolution, with no EXIF rotation, unlike the
            // file-based imports.
            selected = BitmapFactory.decodeFileDescriptor(fileDescriptor);
            parcelFileDescriptor.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        if (selected == null) {
            return null;
        }

        String fileName = buildFileName(notebookName, "jpg");

        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpg");
        // RELATIVE_PATH puts the file in the same DCIM/notepads/<notebook> folder that notebookDir
        // points to.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/notepads" + "/" + notebookName);

        Uri saveUri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try {

            // scaleToWidth recycles selected when it shrinks it, leaving bm as the only live
            // bitmap.
            Bitmap bm = scaleToWidth(selected, 1200);
            writeJpegTo(bm, saveUri, cr);

            if (bm != null) {
                bm.recycle();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return fileName;
    }

    /**
     * Works like saveJpeg, but the stream comes from the ContentResolver, so it can write to a
     * MediaStore Uri; errors are logged, not thrown.
     */
    public static void writeJpegTo(Bitmap bm, Uri saveUri, ContentResolver cr) {
        OutputStream fos = null;
        try {
            fos = cr.openOutputStream(saveUri);
            bm.compress(Bitmap.CompressFormat.JPEG, 85, fos);
        } catch (Exception e) {
            Log.e("Error: ", e.getMessage());
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.e("Error: ", e.getMessage());
                }
            }
        }
    }

    /**
     * Takes everything from the last dot onward, keeping the dot, so "a.b.jpg" gives ".jpg";
     * returns null when there is no dot.
     */
    private static String getExtension(String filenamePlusExt) {
        String ext = null;
        String s = filenamePlusExt;
        if (s != null && s.lastIndexOf('.') != -1) {
            ext = s.substring(s.lastIndexOf('.'));
        }
        return ext;
    }

    /**
     * Cuts at the last dot only when the name doesn't start with a dot, so "a.b.jpg" gives "a.b"
     * and ".a.jpg" stays whole.
     */
    public static String stripExtension(String filenamePlusExt) {
        String filename = filenamePlusExt;
        if (filename.indexOf(".") > 0) {
            filename = filename.substring(0, filename.lastIndexOf("."));
        }
        return filename;
    }

    // ----------------------------------------------------------------
    // EXIF date handling
    // ----------------------------------------------------------------

    /**
     * Read the EXIF DateTime from a photo, or return "" if the EXIF data cannot be read.
     */
    private static String readExifDate(File f) {
        try {
            ExifInterface ei = new ExifInterface(f.getAbsolutePath());
            // getAttribute returns null when the tag is absent, not ""; reformatExifDate handles
            // both cases.
            return ei.getAttribute(ExifInterface.TAG_DATETIME);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reformat an EXIF "yyyy:MM:dd HH:mm:ss" timestamp to "ddMMyyyy_HHmmss".
     */
    private static String reformatExifDate(String exifDate) {
        SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
        SimpleDateFormat df2 = new SimpleDateFormat("ddMMyyyy_HHmmss");
        Date newDate;
        try {
            // A null or malformed string throws here, and the method yields "".
            newDate = df.parse(exifDate);
        } catch (Exception e) {
            return "";
        }
        return df2.format(newDate);
    }

    /**
     * Decodes at the caller's sample size with no bounds pass, then turns the image upright. A
     * file that fails to decode gives a null bitmap, whose getWidth() throws into the catch, so
     * the method returns null.
     */
    public static Bitmap loadRotated(File file, int sampleSize) {
        int orientation = 0;
        try {
            ExifInterface ei = new ExifInterface(file.getAbsolutePath());
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Exception e) {
            Log.e("Error loading Exif", "" + e.getMessage());
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(getOrientationDegrees(orientation));
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sampleSize;
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return bitmap;
        } catch (Exception e) {
            Log.e("Error loading Bitmap", "" + e.getMessage());

        }
        return null;
    }

}
