/*
 * Draws a frame layout's children inside a fold-shaped clip and, for negative factors, paints the
 * folded-back page as a filled and outlined polygon. setCurlFactor works out touch, fold,
 * reflected-corner and shadow points from the factor and the current width and height, rebuilds
 * the clip and page paths, and invalidates. dispatchDraw then only reads those paths. Because the
 * geometry uses the size at the time of the call, the paths are rebuilt only when a new factor is
 * set.
 */
package zaltazo.photoClassNotebook.Transformers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class PageCurlFrameLayout extends FrameLayout implements CurlFactorTarget {
    private final PointF touchPoint = new PointF();
    private final PointF foldPoint = new PointF();
    private final PointF reflectPoint = new PointF();
    private final PointF shadowPoint = new PointF();

    private Paint fillPaint;
    private Paint strokePaint;
    private Path clipPath;
    private Path pagePath;
    private float curlFactor;

    public PageCurlFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Below API 18 a hardware canvas cannot clip to a path, so the view is drawn in software
        // from the start.
        if (Build.VERSION.SDK_INT < 18) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        strokePaint = new Paint();
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(3f);
        strokePaint.setColor(Color.rgb(230, 230, 230));

        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.rgb(253, 250, 241));

        pagePath = new Path();
        clipPath = new Path();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        canvas.save();

        // Only partial curls clip; factors of exactly 0, 1 or -1 show the children whole.
        if ((curlFactor != 0 && curlFactor != 1) && curlFactor != -1) {
            try {
                canvas.clipPath(clipPath);
            } catch (UnsupportedOperationException ex) {
                // If the canvas refuses the path clip, the view falls back to a software layer and
                // tries once more; if that also fails, this frame's children are drawn unclipped.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                try {
                    canvas.clipPath(clipPath);
                } catch (Exception ex2) {
                    // Draw without clipping
                }
            }
        }

        super.dispatchDraw(canvas);
        canvas.restore();

        // Draw page
        if (curlFactor < 0) {
            // The folded back is drawn only for negative factors: fill first, then the light
            // outline on top.
            canvas.drawPath(pagePath, fillPaint);
            canvas.drawPath(pagePath, strokePaint);
        }
    }

    @Override
    public void setCurlFactor(float curlFactor) {
        this.curlFactor = curlFactor;

        // The raw sign picks which clip polygon is built further down; for example, -0.25 gives
        // left-to-right and a working factor of 0.75.
        boolean isCurlOnLeftToRight = curlFactor < 0; // Swipe direction left to right (or right to left)
        curlFactor = (curlFactor < 0) ? curlFactor + 1 : curlFactor; // Add +1 to curlFactor to get [0, 1] values to simplify calculations

        int width = getWidth();
        int height = getHeight();

        // Get cursor position
        touchPoint.x = width * curlFactor;
        // The touch point lies on the bottom edge at width × factor; for example, width 400 and
        // factor 0.75 give (300, 600) when the height is 600.
        touchPoint.y = height;

        // Get fold position
        if (touchPoint.x > width / 2) {
            // Past the middle, the fold meets the right edge at height - (width - tx) × height /
            // tx. With width 400, height 600 and tx 300 that is 600 - 100 × 600 / 300 = 400. Note
            // that width / 2 is integer division.
            foldPoint.x = width;
            foldPoint.y = height - (width - touchPoint.x) * height / touchPoint.x;
        } else {
            // At or before the middle, the fold meets the top edge at twice the touch x; for
            // example, tx 100 gives (200, 0).
            foldPoint.x = 2 * touchPoint.x;
            foldPoint.y = 0;
        }

        // Calculate opposite angle
        double angle = 2 * Math.atan((height - foldPoint.y) / (foldPoint.x - touchPoint.x));
        // The angle is twice the fold line's slope angle seen from the touch point. For fold (400,
        // 400) and touch (300, 600) the ratio is 200 / 100 = 2, so cos = -0.6 and sin = 0.8.
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);

        // Get reflect position
        reflectPoint.x = (float) (touchPoint.x + cos * (width - touchPoint.x));
        // The bottom-right corner is swung around the touch point by that angle; continuing the
        // example gives 300 - 0.6 × 100 = 240 and 600 - 0.8 × 100 = 520.
        reflectPoint.y = (float) (height - sin * (width - touchPoint.x));

        // Get shadow position
        if (touchPoint.x > width / 2) {
            // When the fold is on the right edge, the shadow point coincides with it, so the page
            // path becomes a triangle.
            shadowPoint.x = foldPoint.x;
            shadowPoint.y = foldPoint.y;
        } else {
            // Otherwise the top-right corner is swung the same way around the fold point, which
            // gives a y at or above the top edge.
            shadowPoint.x = (float) (foldPoint.x + cos * (width - foldPoint.x));
            shadowPoint.y = (float) -(sin * (width - foldPoint.x));
        }

        // Clipping path
        clipPath.reset();
        // Left to right keeps the area from the top-left corner through fold and touch to the
        // bottom-left corner; the top-right corner stays in only while the fold lies on the right
        // edge.
        if (isCurlOnLeftToRight) {
            clipPath.moveTo(0, 0);
            if (foldPoint.y != 0) {
                clipPath.lineTo(width, 0);
            }
            clipPath.lineTo(foldPoint.x, foldPoint.y);
            clipPath.lineTo(touchPoint.x, touchPoint.y);
            clipPath.lineTo(0, height);
        } else {
            // The other direction keeps the region from the bottom-right corner, adding the
            // top-right corner only when the fold is on the top edge.
            clipPath.moveTo(width, height);
            if (foldPoint.y == 0) {
                clipPath.lineTo(width, 0);
            }
            clipPath.lineTo(foldPoint.x, foldPoint.y);
            clipPath.lineTo(touchPoint.x, touchPoint.y);
        }
        clipPath.close();

        // Page path
        pagePath.reset();
        // The page polygon runs touch, reflected corner, shadow, fold; dispatchDraw paints it only
        // for negative factors.
        pagePath.moveTo(touchPoint.x, touchPoint.y);
        pagePath.lineTo(reflectPoint.x, reflectPoint.y);
        pagePath.lineTo(shadowPoint.x, shadowPoint.y);
        pagePath.lineTo(foldPoint.x, foldPoint.y);
        pagePath.close();

        // This schedules a redraw so dispatchDraw picks up the new paths.
        invalidate();
    }
}
