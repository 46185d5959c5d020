package zaltazo.photoClassNotebook.ZoomImageEdit;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

class ZoomController {

    private final Matrix matrix = new Matrix();

    // Remember some things for zooming
    private final PointF lastPoint = new PointF();
    private final PointF downPoint = new PointF();
    /**
     * 0 = idle, 1 = one-finger drag, 2 = pinch.
     */
    private int mode = 0;

    // scale variables
    private float baseScale =1f;
    /**
     * currentScale is relative to the fitted size: 1 means the image is shown as fitToView placed
     * it.
     */
    private float currentScale = 1f;
    public float minScale = 1f;
    private final ScaleGestureDetector detector;
    private final float[] matrixValues;

    // translate variables
    private float fitWidth, fitHeight, spareHeight, spareWidth, overflowX, overflowY;
    public float minTranslateX, minTranslateY ;
    private int viewWidth, viewHeight;

    /**
     * Constructor that initializes a ScaleGestureDetector with a custom ScaleListener.
     *
     * @param context The application or activity context.
     */
    public ZoomController(Context context) {
        detector = new ScaleGestureDetector(context, new ScaleListener());
        matrixValues = new float[9];
    }

    public Matrix getMatrix() {
        return matrix;
    }

    /**
     * Detects whether a touch event represents a horizontal swipe gesture.
     *
     * @param event The MotionEvent containing touch data.
     * @return -1, 1 if a swipe is detected,
     * 0 otherwise.
     */
    public int detectSwipe(MotionEvent event) {
        PointF end = new PointF(event.getX(), event.getY());
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mode = 0; // Reset mode to default after the swipe action is finished

            // Calculate relative movement in horizontal and vertical directions
            float relativeX = (end.x - lastPoint.x) / viewWidth;
            float absRelativeX = Math.abs(relativeX);
            float relativeY = Math.abs(end.y - lastPoint.y) / viewHeight;

            // Check if a horizontal swipe is detected only when no scaling is applied (scale == 1f)
            // Ensure the horizontal movement is greater than both vertical movement and a defined threshold (0.15f)
            if ((currentScale == 1f) && (absRelativeX > relativeY) && (absRelativeX > 0.15f)) {
                // If the swipe is to the right
                if (relativeX > 0)
                    return -1;
                    // If the swipe is to the left
                else if (relativeX < 0)
                    return 1;

            }
        }
        return 0;
    }

    /**
     * Handles pinch zoom gestures.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = 2;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float newScale = currentScale * mScaleFactor;
            Log.e("newScale", String.valueOf(newScale));
            // Below 1.05 the view snaps back to the fitted matrix. Returning false leaves the
            // detector's reference span unchanged, so the next factor is measured from the last
            // accepted span.
            if (newScale < 1.05f) {
                // Fit the image to center if the scale is below the minimum threshold
                mScaleFactor = 1.0f;
                currentScale = mScaleFactor;
                matrix.reset();
                matrix.setScale(baseScale, baseScale);
                matrix.postTranslate(spareWidth / 2, spareHeight / 2);
                return false;
            }
            // Limit the scale factor to a maximum of 5
            if (newScale >= 5) return true;

           else if (newScale > 1) {
                currentScale = newScale;
                float vWidth = viewWidth;
                float vHeight = viewHeight;

                // Calculate the overflow in width and height after scaling
                overflowX = (fitWidth * currentScale) - vWidth;
                overflowY = (fitHeight * currentScale) - vHeight;
                float fixedWidth = (fitWidth * currentScale);
                float fixedHeight = (fitHeight * currentScale);

                // Scale the image based on the scenario
                if (fixedWidth <= vWidth || fixedHeight <= vHeight) {
                    // Scale around center focus point before overflow
                    matrix.postScale(mScaleFactor, mScaleFactor, vWidth / 2, vHeight / 2);
                } else {
                    // Scale around the focus point after overflow
                    matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
                }
            }
            return true;
        }
    }

    public void onTouchEvent(MotionEvent event) {
        // The detector runs first so that onScaleBegin can set mode to 2 before the switch below.
        detector.onTouchEvent(event);
        matrix.getValues(matrixValues);
        float tx = matrixValues[Matrix.MTRANS_X];
        float ty = matrixValues[Matrix.MTRANS_Y];
        PointF touchPoint = new PointF(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastPoint.set(event.getX(), event.getY());
                downPoint.set(lastPoint);
                mode = 1;
                break;
            case MotionEvent.ACTION_MOVE:
                // At scale 1 a one-finger drag does not pan, which keeps the image fitted and
                // leaves the gesture to detectSwipe.
                if ((mode == 2) || ((mode == 1) && (currentScale > 1))) {
                    float deltaX = touchPoint.x - lastPoint.x;
                    float deltaY = touchPoint.y - lastPoint.y;
                    boolean moveX =true;
                    boolean moveY = true;
                    float fixedWidth = Math.round(fitWidth * (currentScale));//image width after scaled from Current scale
                    float fixedHeight = Math.round(fitHeight * (currentScale));//image height after scaled from Current scale
                    // Scenario handling for scaling
                    if (fixedWidth < viewWidth && fixedHeight < viewHeight) {
                        // Image fits completely in the view; no bounds check
                        moveX = false;
                        moveY = false;
                    } else if (fixedWidth < viewWidth) {
                        moveX = false;
                        deltaX = 0;
                    } else if (fixedHeight < viewHeight) {
                        moveY = false;
                        deltaY = 0;
                    }
                    // Y translation logic
                    if (moveY) {
                        deltaY = checkDy(deltaY, ty);
                    }
                    // X translation logic
                    if (moveX) {
                        deltaX = checkDx(deltaX, tx);
                    }
                    matrix.postTranslate(deltaX, deltaY);
                    lastPoint.set(touchPoint.x, touchPoint.y);
                }
                break;
            case MotionEvent.ACTION_UP:
                mode = 0;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastPoint.set(event.getX(), event.getY());
                downPoint.set(lastPoint);
                mode = 2;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = 0;
                break;
        }
    }

    /**
     * Keeps tx within [-overflowX, 0] so no gap opens at either edge. Example: overflowX 300, tx
     * -250 and dx -100 would give -350, so dx becomes -50.
     */
    private float checkDx(float dx, float tx) {
        if (tx + dx > 0) dx = -tx;
        else if (tx + dx < -overflowX) dx = -(tx + overflowX);
        return dx;
    }

    private float checkDy(float dy, float ty) {
        if (ty + dy > 0) dy = -ty;
        else if (ty + dy < -overflowY) dy = -(ty + overflowY);
        return dy;
    }

    /**
     * Landscape views fit the image to the view height and all others to its width, so the image
     * may overflow the other axis. Example: a 1000 x 2000 image in a 1080 x 1920 view gives scale
     * 1.08 and fitted height 2160. The spare height is -240, and an offset of -120 centres the
     * image vertically.
     */
    public void fitToView(float w, float h, float vw, float vh) {
        float scaleX, scaleY;
        if (vw > vh) {
            scaleX = scaleY = vh / h;
        } else {
            scaleX = scaleY = vw / w;
        }
        baseScale= scaleX;
        minScale= baseScale*0.9f;
        this.matrix.setScale(scaleX, scaleY);
        currentScale = 1f;
        fitWidth = baseScale * w ;
        fitHeight = baseScale * h ;
        spareHeight = vh - fitHeight;
        spareWidth = vw - fitWidth;
        minTranslateY = vh-h*minScale;
        minTranslateX = vw-w*minScale;
        this.matrix.postTranslate(spareWidth / 2, spareHeight / 2);
        viewWidth = (int) vw;
        viewHeight = (int) vh;
    }
}
