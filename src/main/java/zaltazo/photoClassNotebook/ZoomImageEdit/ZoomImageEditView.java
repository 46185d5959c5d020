/*
 * Image view that routes touches by mode. Mode 0 sends them to ZoomController for zoom and pan and
 * reports swipes, mode 1 forwards them to SketchEditor with the current image matrix, and mode 2
 * forwards them to CropOverlay and draws it. Bitmaps passed in go to SketchEditor, and its bitmap
 * is what gets displayed. onMeasure fits the image to the view and sizes the crop overlay to that
 * fitted image. Undo, revert and unsaved-change checks all come from SketchEditor's history
 * combined with originalSet.
 */
package zaltazo.photoClassNotebook.ZoomImageEdit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

/**
 *  Image view for editing an image
 *  Holds an instance of SketchEditor, CropOverlay, and ZoomController
 *  Switches between zooming (0), drawing (1) and cropping (2) modes
 */

public class ZoomImageEditView extends AppCompatImageView {
    EditListener listener;
    private SketchEditor drawingController;
    private CropOverlay cropOverlay;
    private ZoomController matrixHelper;
    private Bitmap originalBitmap;
    /**
     * 0 zoom, 1 draw, 2 crop; any other value makes touches go unconsumed.
     */
    private int mode = 0;
    /**
     * Once true, setImageBitmap no longer replaces originalBitmap, and history size 1 means no
     * edits.
     */
    private Boolean originalSet = false;
    /**
     * Sticky: set when unsaved edits are first seen and cleared only by clearEdits.
     */
    private boolean hasEdits = false;

    public ZoomImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context c) {
        super.setClickable(true);
        // The image matrix is used only with the MATRIX scale type.
        this.setScaleType(ImageView.ScaleType.MATRIX);

        matrixHelper = new ZoomController(c);
        drawingController = new SketchEditor();
        cropOverlay = new CropOverlay(c);

        this.setImageMatrix(matrixHelper.getMatrix());
    }

    /**
     * Returns 0 when no drawable is set; the width helper below does the same.
     */
    private int getBmHeight(){
        Drawable drawable = getDrawable();
        if (drawable != null) {
            return drawable.getIntrinsicHeight();
        }
        return 0;
    }

    private int getBmWidth(){
        Drawable drawable = getDrawable();
        if (drawable != null) {
            return drawable.getIntrinsicWidth();
        }
        return 0;
    }

    /**
     * Crop always starts from the fitted, unzoomed image, centred by half the fit translation, the
     * same origin onMeasure gives the overlay.
     */
    private void applyMatrix() {
        matrixHelper.getMatrix().setScale(matrixHelper.minScale, matrixHelper.minScale);
        matrixHelper.getMatrix().postTranslate(matrixHelper.minTranslateX/2, matrixHelper.minTranslateY/2);
        this.setImageMatrix(matrixHelper.getMatrix());
        invalidate();
    }

    public void clearEdits() {
        originalSet = false;
        hasEdits = false;
        drawingController.clearHistory();
    }

    /**
     * Any history entry counts, including an original added by setOriginalBitmap.
     */
    public Boolean canUndo() {
        return (drawingController.history.size() > 0);
    }

    public Boolean canRevert() {
        if (originalSet) {
            // With an original set, revert is offered only once history is empty.
            return (drawingController.history.size() == 0);
        } else
            return false;
    }

    // Returns whether the image has edits that are not saved yet
    public Boolean hasUnsavedChanges() {
        // In crop mode, a fixed crop counts as unsaved on its own.
        if (mode == 2 && cropOverlay.fixed)
            return true;
        if (hasEdits)
            return true;
        if (originalSet) {
            // With the original as first entry, exactly one entry means nothing was drawn. Once
            // edits are seen, hasEdits stays true until clearEdits.
            if (drawingController.history.size() != 1) {
                hasEdits = true;
                return true;
            } else {
                return false;
            }
        } else {
            // With no original, any history entry counts as an edit.
            return (drawingController.history.size() > 0);
        }
    }

    public Bitmap getEditBitmap() {
        // Zoom and draw return the drawn bitmap; other modes return null.
        if (mode == 0 || mode == 1) {
            // This can be null if no bitmap has been set.
            return drawingController.bitmap;
        } else if (mode == 2) {
            // Crop the drawn bitmap, or the original bitmap when there is none
            try {
                // This rect, based on the original's size, is used only when SketchEditor has no
                // bitmap.
                Rect r = cropOverlay.getScaledRect(originalBitmap.getWidth(), originalBitmap.getHeight());
                Log.e("RECT", String.valueOf(r));
                if (drawingController.bitmap != null) {
                    Rect drawnRect = cropOverlay.getScaledRect(drawingController.bitmap.getWidth(), drawingController.bitmap.getHeight());
                    return Bitmap.createBitmap(drawingController.bitmap, drawnRect.left, drawnRect.top, drawnRect.width(), drawnRect.height());
                } else {
                    return Bitmap.createBitmap(originalBitmap, r.left, r.top, r.width(), r.height());
                }
            } catch (Exception ex) {
                // On any exception, such as a rect outside the bitmap, the uncropped bitmap is
                // returned.
                return (drawingController.bitmap != null) ? drawingController.bitmap : originalBitmap;
            }
        }

        return null;
    }

    public Bitmap getOriginalBitmap() {
        return originalBitmap;
    }

    /**
     * Undoes one step in SketchEditor and shows its bitmap, calling the superclass directly so
     * originalBitmap is left alone.
     */
    public void refreshBitmap() {
        drawingController.undo();
        super.setImageBitmap(drawingController.bitmap);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mode == 2)
            cropOverlay.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int imageHeight = this.getBmHeight();
        int imageWidth = this.getBmWidth();

        float viewMeasuredWidth = this.getMeasuredWidth();
        float viewMeasuredHeight = this.getMeasuredHeight();

        matrixHelper.fitToView(imageWidth, imageHeight, viewMeasuredWidth, viewMeasuredHeight);

        // The overlay covers the fitted image: image size × min scale, offset by half the min
        // translation.
        cropOverlay.width = (int)(imageWidth*matrixHelper.minScale);
        cropOverlay.height = (int)(imageHeight*matrixHelper.minScale);
        cropOverlay.originX = (int)matrixHelper.minTranslateX/2;
        cropOverlay.originY = (int)matrixHelper.minTranslateY/2;

        // In crop mode, every measure resets both the overlay and the matrix.
        if (mode == 2) {
            cropOverlay.reset();
            applyMatrix();
        }
        this.setImageMatrix(matrixHelper.getMatrix());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int direction;

        if (mode == 1) {
            // SketchEditor gets the current image matrix before each event.
            drawingController.matrix = getImageMatrix();
            drawingController.onTouchEvent(event);
        } else if (mode == 2) {
            cropOverlay.onTouchEvent(event);
        } else if (mode == 0) {
            // Swipes are checked before ZoomController handles the event, and a nonzero direction
            // goes to the listener if one is set.
            direction = matrixHelper.detectSwipe(event);

            if (direction != 0) {
                if (listener != null)
                    listener.onSwipe(direction);
            }

            matrixHelper.onTouchEvent(event);

            this.setImageMatrix(matrixHelper.getMatrix());
        } else {
            return false;
        }

        invalidate();

        return true;
    }

    public void setColor(int color) {
        drawingController.paint.setColor(color);
        drawingController.paint.setAntiAlias(true);
    }

    @Override
    public void setImageBitmap(Bitmap b) {
        // The copy keeps b's mutability, and it is taken only until an original has been set.
        if (!originalSet)
            originalBitmap = b.copy(b.getConfig(), b.isMutable());

        drawingController.setBitmap(b);
        // SketchEditor's bitmap, not b itself, is what is displayed.
        super.setImageBitmap(drawingController.bitmap);
    }

    public void setModeSelected(int m) {
        // Leaving crop mode refits the image as onMeasure does, so the zoom state matches the
        // matrix again.
        if (mode == 2 && m != 2) {
            matrixHelper.fitToView(getBmWidth(), getBmHeight(), getMeasuredWidth(), getMeasuredHeight());
            this.setImageMatrix(matrixHelper.getMatrix());
        }
        mode = m;

        // Entering crop resets the zoom to the fitted view.
        if (m == 2)
            applyMatrix();
    }

    public void setOriginalBitmap(Bitmap b) {
        // The same mutable copy is both originalBitmap and the first history entry.
        originalBitmap = b.copy(b.getConfig(), true);
        drawingController.history.add(originalBitmap);
        originalSet = true;
    }

    public void setZoomImageEditViewListener(EditListener listener) {
        this.listener = listener;
        // One listener is shared with SketchEditor and CropOverlay.
        this.drawingController.listener = listener;
        this.cropOverlay.listener = listener;
    }
}
