/*
 * Draws green strokes onto its own copy of a bitmap, mapping each touch through the inverse of
 * matrix so strokes land in bitmap coordinates whatever the zoom. setBitmap must run before any
 * touch, and matrix and listener must be set. Each stroke that starts inside the bitmap first
 * pushes a snapshot into history, and undo pops the latest snapshot back as the working bitmap.
 */
package zaltazo.photoClassNotebook.ZoomImageEdit;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;

class SketchEditor {
    Paint paint;
    private float startX = 0;
    private float startY = 0;
    private float currentX = 0;
    private float currentY = 0;
    private Boolean drawing = false;
    public EditListener listener;
    public Matrix matrix;
    private final Path path = new Path();
    Bitmap bitmap = null;
    private Canvas canvas;

    public final HistoryList<Bitmap> history = new HistoryList<>();

    /**
     * Inverts the view matrix to go from screen to bitmap pixels: with a scale of 2 and a
     * translation of (100, 0), a touch at (300, 50) maps to (100, 25).
     */
    private float[] mapTouch(MotionEvent event) {
        int pointerIndex = event.getActionIndex();
        float[] point = {event.getX(pointerIndex), event.getY(pointerIndex)};
        Matrix inverse = new Matrix();
        matrix.invert(inverse);
        inverse.mapPoints(point);
        return point;
    }

    /**
     * Edges count as inside, so a point at exactly the width or height still starts a stroke.
     */
    private Boolean isInsideBitmap(float x, float y) {
        if (x < 0) return false;
        if (y < 0) return false;
        if (x > bitmap.getWidth()) return false;
        return y <= bitmap.getHeight();
    }

    public void clearHistory(){
        history.clear();
    }

    public void onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = mapTouch(event)[0];
                startY = mapTouch(event)[1];
                if (isInsideBitmap(startX, startY)) {
                    drawing = true;
                    // The snapshot is taken before any drawing, so undo returns the image as it
                    // was before this stroke.
                    Bitmap b = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
                    history.add(b);
                    listener.onEdited();
                    path.moveTo(startX, startY);
                } else drawing = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    currentX = mapTouch(event)[0];
                    currentY = mapTouch(event)[1];
                    path.lineTo(currentX, currentY);
                    // The whole accumulated path is redrawn on each move, repeating the same
                    // stroke over itself.
                    canvas.drawPath(path, paint);
                    startX = currentX;
                    startY = currentY;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    currentX = mapTouch(event)[0];
                    currentY = mapTouch(event)[1];
                    path.lineTo(currentX, currentY);
                    canvas.drawPath(path, paint);
                    // Clearing the path here keeps the next stroke from joining this one.
                    path.reset();
                }
                break;
        }
    }

    public void setBitmap(Bitmap b) {
        // A new bitmap of the same size and config receives the source, so strokes go only to the
        // copy and b is only read.
        bitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());
        canvas = new Canvas(bitmap);
        paint = new Paint();
        paint.setColor(Color.GREEN);
        Matrix m = new Matrix();
        canvas.drawBitmap(b, m, paint);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void undo() {
        if (history.size() > 0) {
            // The working bitmap is replaced by the snapshot and a new canvas is bound to it, so
            // later strokes draw onto the restored image.
            bitmap = history.get(history.size() - 1);
            history.remove(history.size() - 1);
            canvas = new Canvas(bitmap);
            Matrix m = new Matrix();
            canvas.drawBitmap(bitmap, m, paint);
            listener.onEdited();
        }
    }
}
