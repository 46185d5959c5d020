/*
 * Loads one image file as a downsampled bitmap, either turned upright by its EXIF orientation or
 * mutable and unrotated. Static helpers overlay two bitmaps, merge two image files into a new
 * JPEG, and test a bitmap for blankness. Both instance loaders first read only the bounds and
 * derive a target whose longer side is maxSize. They then pick a power-of-two sample size with
 * ImageUtil.calcSampleSize and decode again at that size.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.util.Log;

import java.io.File;

public class ImageLoader {
    File file;
    public ImageLoader(String filename){
        file = new File(filename);
    }

    /**
     * The canvas takes the larger width and the larger height; bitmap is drawn first and bmp1 over
     * it, each centred. A 1200x900 bitmap and a 900x1200 bmp1 give 1200x1200, with bitmap at
     * (0,150) and bmp1 at (150,0).
     */
    public static Bitmap combineBitmaps(Bitmap bmp1, Bitmap bitmap){
        int width = Math.max(bitmap.getWidth(), bmp1.getWidth());
        int height = Math.max(bitmap.getHeight(), bmp1.getHeight());
        Bitmap bmOverlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);

        canvas.drawBitmap(bitmap, (width  - bitmap.getWidth())/2, (height - bitmap.getHeight())/2, null);
        canvas.drawBitmap(bmp1, (width  - bmp1.getWidth())/2, (height - bmp1.getHeight())/2, null);

        return bmOverlay;
    }

    public static File combineFiles(File f1, File f2) {
        Bitmap bm1 = ImageUtil.loadScaledBitmap(f1, 1200);
        Bitmap bm2 = ImageUtil.loadScaledBitmap(f2, 1200);

        // This argument order puts f2's image on top of f1's.
        Bitmap combined = combineBitmaps(bm2, bm1);

        // Written beside f1 with a "comb_" prefix, replacing any earlier file of that name.
        String combinedPath = f1.getParent() + File.separator + "comb_" + f1.getName();
        File destinationFile = new File(combinedPath);
        ImageUtil.saveJpeg(combined, destinationFile);
        return destinationFile;
    }

    public static Boolean isBlank(Bitmap bmp){
        if (bmp == null) return true;

        // A fresh bitmap of the same size and config has every pixel zero, so only a fully
        // transparent black image compares equal; null also counts as blank.
        Bitmap blank  = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), bmp.getConfig());
        if(bmp.sameAs(blank)){
            return true;
        }
        return false;
    }

    public Bitmap loadScaled(int maxSize){
          return decodeScaled(maxSize);
    }

    public Bitmap decodeScaled(int maxSize) {
        int orientation = 0;
        try{
            ExifInterface ei = new ExifInterface(file.getAbsolutePath());
            orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }catch(Exception e){
            Log.e("Error loading Exif", e.getMessage());
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int width = options.outWidth;
        int height = options.outHeight;

        int newWidth, newHeight;

        // Example: 4000x3000 with maxSize 1200 gives a 1200x900 target; calcSampleSize then
        // returns 2, so the decode is 2000x1500, not exactly the target.
        if (width > height){
            newWidth = maxSize;
            newHeight = Math.round(height*maxSize/width);
        } else {
            newWidth = Math.round(width*maxSize/height);
            newHeight = maxSize;
        }

        width = options.outWidth;
        height = options.outHeight;
        int scale = ImageUtil.calcSampleSize(width, height, newWidth, newHeight);

        Matrix matrix = new Matrix();
        int rotation = ImageUtil.getOrientationDegrees(orientation);

        matrix.postRotate(rotation);

        Bitmap bitmap;
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        // Applies the EXIF angle; with no readable EXIF the angle is 0 and the pixels keep their
        // orientation.
        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        return bitmap;
    }

    public Bitmap loadMutable(int maxSize){
        return decodeMutable(maxSize);
    }

    /**
     * Sizes the image the same way as decodeScaled but applies no EXIF rotation, and inMutable
     * lets callers draw on the result.
     */
    public Bitmap decodeMutable(int maxSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int width = options.outWidth;
        int height = options.outHeight;

        int newWidth;
        int newHeight;

        if (width > height){
            newWidth = maxSize;
            newHeight = Math.round(height*maxSize/width);
        } else {
            newWidth = Math.round(width*maxSize/height);
            newHeight = maxSize;
        }

        width = options.outWidth;
        height = options.outHeight;
        int scale = ImageUtil.calcSampleSize(width, height, newWidth, newHeight);

        Bitmap bitmap;
        options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inMutable = true;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return bitmap;
    }
}
