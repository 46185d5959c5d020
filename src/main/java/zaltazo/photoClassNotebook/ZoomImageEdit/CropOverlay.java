package zaltazo.photoClassNotebook.ZoomImageEdit;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.MotionEvent;

import androidx.core.content.ContextCompat;

/**
 * Tracks a rectangular crop selection in view coordinates. The image occupies originX, originY and
 * spans width by height, and move points are clamped to that area.
 */
class CropOverlay {

    // Drawing elements
    private Paint strokePaint;
    private Paint handlePaint;
    private Paint shadePaint;

    private int downX = 0;
    private int downY = 0;
    private int lastX = 0;
    private int lastY = 0;
    private int touchX;
    private int touchY;
    /**
     * True once a selection has been released. After that, handles edit left/top/right/bottom
     * directly instead of rebuilding them from the drag points.
     */
    Boolean fixed = false;

    // 0--not set 1--left-bottom 2--bottom 3--right-bottom
    // 4--left 5--right 6--left-top 7--top 8--right-top
    private int handle = 0;

    private int left = 0;
    private int top = 0;
    private int right = 0;
    private int bottom = 0;
    private int centerX = 0;
    private int centerY = 0;
    private boolean hasSelection = false;
    public int originX;
    public int originY;

    int width;
    int height;

    private boolean ignoreTouch = false;

    private final Path selectionPath = new Path();
    private final Context context;
    public EditListener listener;

    public CropOverlay(Context context) {
        this.context = context;
        initPaints();
    }

    /**
     * @param x x coordinate of the touch
     * @param y y coordinate of the touch
     * @return int between 1-8 when click occurs inside the handle range
     * else 0
     */
    private int hitHandle(int x, int y) {
        // A handle is hit when the touch is within a Manhattan distance under 100 px. On a small
        // rectangle several handles can be in range, and the first match below wins. So the bottom
        // row beats left/right, and those beat the top row.
        float ltx = x, lty = y;
        Float handleTop = distance(ltx, lty, centerX, top);
        Float handleBottom = distance(ltx, lty, centerX, bottom);
        Float handleLeft = distance(ltx, lty, left, centerY);
        Float handleRight = distance(ltx, lty, right, centerY);
        Float handleLeftTop = distance(ltx, lty, left, top);
        Float handleRightTop = distance(ltx, lty, right, top);
        Float handleLeftBottom = distance(ltx, lty, left, bottom);
        Float handleRightBottom = distance(ltx, lty, right, bottom);

        if (handleLeftBottom < 100) {
            return 1;
        }
        if (handleBottom < 100) {
            return 2;
        }
        if (handleRightBottom < 100) {
            return 3;
        }
        if (handleLeft < 100) {
            return 4;
        }
        if (handleRight < 100) {
            return 5;
        }
        if (handleLeftTop < 100) {
            return 6;
        }
        if (handleTop < 100) {
            return 7;
        }
        if (handleRightTop < 100) {
            return 8;
        }
        return 0;
    }

    /**
     * Manhattan distance: a touch 60 px right of and 50 px below a handle gives 110, which misses
     * it.
     */
    private float distance(float ltx, float lty, float px, float py) {
        return Math.abs(px - ltx) + Math.abs(py - lty);
    }

    /**
     * Initialize the paints for drawing.
     */
    private void initPaints() {
        // Paint for the cropping rectangle border
        strokePaint = new Paint();
        // Stroke mode: outline only
        strokePaint.setStyle(Paint.Style.STROKE);
        // Fully opaque border
        strokePaint.setAlpha(255);
        strokePaint.setStrokeWidth(0);

        // Handle paint for drawing draggable handles
        handlePaint = new Paint();
        handlePaint.setColor(ContextCompat.getColor(context, R.color.colorAccent));
        handlePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        // Shaded area outside the cropping rectangle
        shadePaint = new Paint();
        shadePaint.setColor(Color.TRANSPARENT);
        shadePaint.setStrokeWidth(10);
    }

    /**
     * Points lying exactly on the image edge count as inside.
     */
    private Boolean isOutside(int x, int y) {
        if (x < originX) return true;
        if (y < originY) return true;
        if (x > originX + width) return true;
        if (y > originY + height) return true;
        return false;
    }

    private int clampX(int x) {
        if (x < originX) return originX;
        if (x > originX + width) return originX + width;
        return x;
    }

    private int clampY(int y) {
        if (y < originY) return originY;
        if (y > originY + height) return originY + height;
        return y;
    }

    /**
     * Handles drawing the cropping overlay onto a canvas.
     * <p>
     * If a valid selection rectangle exists, this method:
     * - Normalizes selection if not fixed (e.g., after a drag).
     * - Calculates handle positions on corners and edges.
     * - Draws circular handles at each drag point.
     * - Draws the selection rectangle outline.
     * - Shades the area outside the selection using inverse even-odd fill.
     * - Applies a translucent black overlay to make the crop area pop.
     *
     * @param canvas The canvas to draw the crop rectangle and handles on.
     */
    public void onDraw(Canvas canvas) {
        if (hasSelection) {
            if (!fixed) {
                // While a drag is open the two corners can be in any order, so min/max turn them
                // into a normalized rectangle.
                left = Math.min(downX, lastX);
                top = Math.min(downY, lastY);
                right = Math.max(lastX, downX);
                bottom = Math.max(lastY, downY);
            }
            centerX = (left + right) / 2;
            centerY = (top + bottom) / 2;

            // This first pass draws the handles at full colour. The darkening below covers their
            // parts outside the selection, and those parts are redrawn afterwards.
            canvas.drawCircle(centerX, top, 20, handlePaint);
            canvas.drawCircle(centerX, bottom, 20, handlePaint);
            canvas.drawCircle(left, centerY, 20, handlePaint);
            canvas.drawCircle(right, centerY, 20, handlePaint);
            canvas.drawCircle(left, top, 20, handlePaint);
            canvas.drawCircle(left, bottom, 20, handlePaint);
            canvas.drawCircle(right, top, 20, handlePaint);
            canvas.drawCircle(right, bottom, 20, handlePaint);

            // Prepare shaded area outside crop
            selectionPath.reset();
            // add the selection rectangle to the path
            selectionPath.addRect(left, top, right, bottom, Path.Direction.CW);
            // Set fill type to inverse even-odd to fill outside only
            selectionPath.setFillType(Path.FillType.INVERSE_EVEN_ODD);

            // Shade the outside and restrict further drawing to it
            canvas.drawPath(selectionPath, shadePaint);
            // The clip stays in place for the rest of this method, so the darkening below leaves
            // the selection itself at full brightness.
            canvas.clipPath(selectionPath);
            // Draw the cropping rectangle outline
            canvas.drawRect(left, top, right, bottom, strokePaint);

            // Darken the area outside the selection
            canvas.drawColor(Color.parseColor("#80000000"));

            // Redraws the handles over the darkened area; because of the clip, only their parts
            // outside the selection are painted again.
            canvas.drawCircle(centerX, top, 20, handlePaint);
            canvas.drawCircle(centerX, bottom, 20, handlePaint);
            canvas.drawCircle(left, centerY, 20, handlePaint);
            canvas.drawCircle(right, centerY, 20, handlePaint);
            canvas.drawCircle(left, top, 20, handlePaint);
            canvas.drawCircle(left, bottom, 20, handlePaint);
            canvas.drawCircle(right, top, 20, handlePaint);
            canvas.drawCircle(right, bottom, 20, handlePaint);
        }
    }

    /**
     * Maps the selection rectangle (left,top,right,bottom), which is in view coordinates,
     * to the coordinates of a bitmap of the given size.
     *
     * @param w width of the target bitmap
     * @param h height of the target bitmap
     * @return Selection with new coordinates after transformation
     */
    public Rect getScaledRect(int w, int h) {
        // Example: originX 50, width 500, w 1000 and left 150 give (100 * 1000) / 500 = 200. width
        // and height must be non-zero.
        int tleft = Math.round((float) ((left - originX) * w) / width);
        int ttop = Math.round((float) ((top - originY) * h) / height);
        int tright = Math.round((float) ((right - originX) * w) / width);
        int tbottom = Math.round((float) ((bottom - originY) * h) / height);

        int t;
        // Handle drags can push an edge past its opposite edge, so the mapped edges are put back
        // in order here.
        if (tleft > tright) {
            t = tleft;
            tleft = tright;
            tright = t;
        }
        if (ttop > tbottom) {
            t = ttop;
            ttop = tbottom;
            tbottom = t;
        }
        // A zero-size selection is widened to one bitmap pixel, so the result is never empty.
        if (tleft == tright) tright++;
        if (ttop == tbottom) tbottom++;
        if (tleft < 0) tleft = 0;
        if (ttop < 0) ttop = 0;
        if (tright < 0) tright = 0;
        if (tbottom < 0) tbottom = 0;
        return new Rect(tleft, ttop, tright, tbottom);
    }

    /**
     * A gesture that starts outside the image area is ignored until the next ACTION_DOWN.
     */
    public void onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchX = (int) event.getX();
                touchY = (int) event.getY();

                if (isOutside(touchX, touchY)) {
                    ignoreTouch = true;
                    return;
                }
                ignoreTouch = false;

                // On a released selection, touching a handle keeps the rectangle and edits that
                // edge. Touching anywhere else discards the rectangle and starts a new selection
                // at this point.
                if (fixed) {
                    handle = hitHandle(touchX, touchY);
                    if (handle != 0) {
                        return;
                    }
                }
                fixed = false;
                handle = 0;
                downX = touchX;
                downY = touchY;
                hasSelection = false;
                break;

            case MotionEvent.ACTION_MOVE:
                if (ignoreTouch) return;

                int currentX = (int) event.getX();
                int currentY = (int) event.getY();

                int vx = clampX(currentX);
                int vy = clampY(currentY);

                // Handle drags write the edge directly and return, leaving hasSelection and the
                // drag points untouched.
                switch (handle) {
                    case 1://handleLeftBottom
                        left = vx;
                        bottom = vy;
                        return;
                    case 2://handleBottom
                        bottom = vy;
                        return;
                    case 3://handleRightBottom
                        right = vx;
                        bottom = vy;
                        return;
                    case 4://handleLeft
                        left = vx;
                        return;
                    case 5://handleRight
                        right = vx;
                        return;
                    case 6://handleLeftTop
                        left = vx;
                        top = vy;
                        return;
                    case 7://handleTop
                        top = vy;
                        return;
                    case 8://handleRightTop
                        right = vx;
                        top = vy;
                        return;
                }
                if (!hasSelection) {
                    lastX = vx;
                    lastY = vy;
                } else {
                    // After the first move, the drag corner only follows moves larger than 5 px on
                    // either axis, which filters out jitter.
                    if (Math.abs(vx - lastX) > 5 || Math.abs(vy - lastY) > 5) {
                        lastX = vx;
                        lastY = vy;
                    }
                }
                hasSelection = true;

                break;

            case MotionEvent.ACTION_UP:
                if (ignoreTouch) return;
                // A tap without a drag leaves no selection and drops the old bounds. A released
                // drag takes its last point here, as no frame may have been drawn since.
                if (!hasSelection) {
                    reset();
                } else if (!fixed) {
                    left = Math.min(downX, lastX);
                    top = Math.min(downY, lastY);
                    right = Math.max(lastX, downX);
                    bottom = Math.max(lastY, downY);
                    fixed = true;
                }
                // listener must be set before the first gesture is completed.
                listener.onEdited();
                break;
        }
    }

    /**
     * The drag points are kept, but with hasSelection false nothing is drawn until a new drag
     * begins.
     */
    public void reset() {
        fixed = false;
        hasSelection = false;
        left = top = right = bottom = 0;
    }
}
