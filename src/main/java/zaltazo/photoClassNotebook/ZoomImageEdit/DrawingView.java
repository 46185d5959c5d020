/*
 * Overlay view that draws strokes or erases onto an offscreen bitmap held at reduced resolution
 * and stretched to fill the view. Touches in view coordinates build a smoothed preview path. On
 * lift, the path is scaled down by scale, committed to the bitmap, and a copy is added to a
 * history whose capacity is set to 10, which undo walks back. onSizeChanged creates or resizes the
 * bitmap and its canvas, and it must run before touches, drawing or clearing use them. Input is
 * ignored until setEnableDrawing(true).
 */
package zaltazo.photoClassNotebook.ZoomImageEdit;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

/**
 *  Custom View for drawing on top of an image
 *  cursorPaint for drawing the cursor path
 *  strokePaint for drawing lines and squiggols
 */

public class DrawingView extends View {
    /**
     * Becomes true on any touch while enabled and on clear; it turns false when undo gets back to
     * the single baseline entry.
     */
    public Boolean modified = false;
    Context context;
    /**
     * The first field is the committed drawing at reduced size; originalBitmap only seeds it when
     * it is created from nothing.
     */
    private Bitmap noTouchDisplayBitmap, originalBitmap = null;

    private Rect displayBitmapRect;
    /**
     * The first entry is the baseline; each commit or clear adds a copy, and undo shows the
     * second-last entry.
     */
    private HistoryList<Bitmap> drawHistory;
    private float lastX, lastY;
    private Path strokePath, cursorPath;
    private Canvas displayCanvas;
    private Paint cursorPaint, strokePaint, bitmapPaint, eraserPaint;
    /**
     * Mode 1 draws strokes; mode 0 erases as the finger moves.
     */
    private int drawingMode = 1;
    /**
     * Ratio of view size to bitmap size, never below 1; onSizeChanged sets it.
     */
    float scale = 4;
    private Boolean enabled = false;
    /**
     * Stroke width in view pixels, which is what the live preview uses.
     */
    float strokeWidth = 12;

    public DrawingView(Context c, AttributeSet attrs) {
        super(c, attrs);
        init(c);
    }

    /**
     * Moves under 4 px on both axes are ignored. Each accepted move adds a quadratic curve with
     * the last point as control and the midpoint as end, which smooths the line, and it redraws a
     * 30 px cursor circle.
     */
    private void touchMove(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= 4 || dy >= 4) {
            strokePath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;

            cursorPath.reset();
            cursorPath.addCircle(lastX, lastY, 30, Path.Direction.CW);
        }
    }

    /**
     * Erasing writes straight into the bitmap, so it takes effect at once rather than on lift. The
     * 80 px square in view units becomes, for example, a half-width of 20 bitmap pixels at scale
     * 2.
     */
    private void erase(float x, float y) {
        float scaledX = x / scale, scaledY = y / scale;

        float w = 40f / scale;
        displayCanvas.drawRect(scaledX - w, scaledY - w, scaledX + w, scaledY + w, eraserPaint);

        cursorPath.reset();
        cursorPath.addRect(x - 40, y - 40, x + 40, y + 40, Path.Direction.CW);
    }

    private void touchDown(float x, float y) {
        strokePath.reset();
        strokePath.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void touchUp() {
        strokePath.lineTo(lastX, lastY);

        Matrix matrix = new Matrix();
        matrix.setScale(1 / scale, 1 / scale, 0, 0);
        strokePath.transform(matrix);

        // The path is scaled about the origin into bitmap coordinates, and the width is divided
        // too, so the stretched result matches the preview; at scale 2, width 12 is drawn as 6 and
        // shown as 12.
        strokePaint.setStrokeWidth(strokeWidth / scale);
        cursorPath.reset();
        displayCanvas.drawPath(strokePath, strokePaint);
        // A mutable copy is stored so later drawing on the live bitmap leaves history untouched.
        drawHistory.add(noTouchDisplayBitmap.copy(noTouchDisplayBitmap.getConfig(), true));
        Log.e("undoSize:", String.valueOf(drawHistory.size()));

        // The full width is restored for the next live preview.
        strokePaint.setStrokeWidth(strokeWidth);

        strokePath.reset();
    }

    public void confirmClear() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(context.getString(R.string.areyousurecleardrawing));
        builder.setIcon(android.R.drawable.stat_sys_warning);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dropping the original means that a bitmap recreated from nothing starts blank.
                originalBitmap = null;
                // Clears every pixel to transparent and records the cleared state, so undo brings
                // the drawing back. This runs only when OK is chosen; cancel leaves everything as
                // is.
                noTouchDisplayBitmap.eraseColor(0);
                drawHistory.add(noTouchDisplayBitmap.copy(noTouchDisplayBitmap.getConfig(), true));
                modified = true;
                invalidate();
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.show();
    }

    /**
     * The constructor calls this. The 100 × 100 rect is a placeholder until onSizeChanged sets the
     * real view size.
     */
    public void init(Context c) {
        context = c;
        strokePath = new Path();
        bitmapPaint = new Paint(Paint.DITHER_FLAG);
        cursorPaint = new Paint();
        cursorPath = new Path();
        cursorPaint.setAntiAlias(true);
        cursorPaint.setColor(Color.BLUE);
        cursorPaint.setStyle(Paint.Style.STROKE);
        cursorPaint.setStrokeJoin(Paint.Join.MITER);
        cursorPaint.setStrokeWidth(4f);

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setDither(true);
        strokePaint.setColor(Color.RED);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeWidth(strokeWidth);

        eraserPaint = new Paint();
        eraserPaint.setAntiAlias(true);
        eraserPaint.setDither(true);
        eraserPaint.setColor(Color.TRANSPARENT);
        eraserPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        eraserPaint.setStrokeJoin(Paint.Join.ROUND);
        eraserPaint.setStrokeCap(Paint.Cap.ROUND);
        eraserPaint.setStrokeWidth(strokeWidth);
        // With CLEAR, any shape this paint draws wipes pixels to transparent, whatever its colour.
        eraserPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        drawHistory = new HistoryList<>();
        drawHistory.setCapacity(10);

        displayBitmapRect = new Rect(0, 0, 100, 100);
    }

    public Bitmap getBitmap() {
        return noTouchDisplayBitmap;
    }

    /**
     * Needs at least two entries. For example, a baseline plus two strokes (size 3) goes back to
     * the first stroke and leaves size 2.
     */
    public void undo() {
        if (drawHistory.size() > 1) {
            noTouchDisplayBitmap = drawHistory.get(drawHistory.size() - 2);
            // The shown bitmap is a fresh copy, so drawing on it cannot change the history entry.
            noTouchDisplayBitmap = noTouchDisplayBitmap.copy(noTouchDisplayBitmap.getConfig(), true);
            drawHistory.remove(drawHistory.size() - 1);
            // The canvas must be rebound because the bitmap object was replaced.
            displayCanvas = new Canvas(noTouchDisplayBitmap);

            invalidate();
        }
        // With only the baseline left there is nothing to undo, so the drawing counts as
        // unmodified.
        if (drawHistory.size() == 1) {
            Log.e("UNDO", "END OF UNDO");
            modified = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A null source rect draws the whole bitmap into the view-sized rect, which undoes the
        // downscale.
        canvas.drawBitmap(noTouchDisplayBitmap, null, displayBitmapRect, bitmapPaint);

        // While disabled, only committed drawing shows, with no preview or cursor.
        if (!enabled)
            return;

        canvas.drawPath(strokePath, strokePaint);
        canvas.drawPath(cursorPath, cursorPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Zero sizes are replaced by the screen's size.
        int screenWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        int screenHeight = Resources.getSystem().getDisplayMetrics().heightPixels;

        if (w == 0) w = screenWidth;
        if (h == 0) h = screenHeight;

        // For example, a 1080 × 2400 view gives 2400 / 1200 = 2, so the bitmap is 540 × 1200;
        // views whose larger side is under 1200 keep scale 1.
        scale = Math.max(w, h) / 1200f;
        if (scale < 1) scale = 1;

        if (noTouchDisplayBitmap != null) {
            // An existing drawing is resized to the new size without filtering, so it is kept
            // rather than recreated.
            noTouchDisplayBitmap = Bitmap.createScaledBitmap(noTouchDisplayBitmap, Math.round(w / scale), Math.round(h / scale), false);
        } else {
            if (originalBitmap == null) {
                noTouchDisplayBitmap = Bitmap.createBitmap(Math.round(w / scale), Math.round(h / scale), Bitmap.Config.ARGB_8888);
            } else {
                noTouchDisplayBitmap = Bitmap.createScaledBitmap(originalBitmap, Math.round(w / scale), Math.round(h / scale), false);
            }

            // The baseline snapshot is recorded here only if drawing is already enabled, otherwise
            // when drawing is enabled.
            if (enabled)
                drawHistory.add(noTouchDisplayBitmap.copy(noTouchDisplayBitmap.getConfig(), true));
        }

        displayBitmapRect = new Rect(0, 0, w, h);
        // The canvas is rebound because every branch above replaces the bitmap object.
        displayCanvas = new Canvas(noTouchDisplayBitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves disabled touches unconsumed.
        if (!enabled)
            return false;

        this.modified = true;
        float x = event.getX(), y = event.getY();

        // The action is not masked, so multi-pointer actions fall to the default case and return
        // true without a redraw.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(x,y);
                break;
            case MotionEvent.ACTION_MOVE:
                // In erase mode, moves wipe the bitmap at once; in draw mode they extend the
                // preview path.
                if (drawingMode == 0)
                    erase(x, y);
                else
                    touchMove(x, y);
                break;
            case MotionEvent.ACTION_UP:
                touchUp();
                break;
            default:
                return true;
        }
        invalidate();

        return true;
    }

    public void setColor(int color) {
        strokePaint.setColor(color);
    }

    /**
     * Mode 0 also makes the stroke paint clear pixels, so the stroke committed on lift erases too.
     * Other values change neither Xfermode but are still stored.
     */
    public void setDrawingMode(int mode) {
        if (mode == 1)
            strokePaint.setXfermode(null);
        if (mode == 0)
            strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        drawingMode = mode;
    }

    /**
     * Disabling does not hide the view. Every call, enabling or disabling, resets the mode to
     * drawing.
     */
    public void setEnableDrawing(Boolean en) {
        if (en)
            setVisibility(View.VISIBLE);
        // The baseline is added only when history is empty and the bitmap exists; otherwise
        // onSizeChanged adds it once the view is enabled.
        if (en && drawHistory.isEmpty() && noTouchDisplayBitmap != null)
            drawHistory.add(noTouchDisplayBitmap.copy(noTouchDisplayBitmap.getConfig(), true));
        setDrawingMode(1);
        enabled = en;
    }

    /**
     * This only has an effect if onSizeChanged later creates the bitmap from nothing, either
     * before the first size change or never once a bitmap exists.
     */
    public void setOriginalDraw(Bitmap b) {
        originalBitmap = b;
    }
}
