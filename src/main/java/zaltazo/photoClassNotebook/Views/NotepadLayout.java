/*
 * Relative layout that paints a notepad background behind its children: a top-margin bitmap
 * stretched across the width, then line bitmaps stacked down the view. Every construction decodes
 * both bitmaps into static fields shared by all instances. The static getNotepadTopMarginHeight
 * reads those fields, so at least one instance must have been built first. The drawing size comes
 * from the last measure specs.
 */
package zaltazo.photoClassNotebook.Views;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class NotepadLayout extends RelativeLayout {
    private final Paint paint = new Paint();
    private Rect destRect;
    private Rect topMarginSrcRect;
    private Rect lineSrcRect;
    private int viewWidth;
    private int viewHeight;

    private static Bitmap lineBitmap;
    private static Bitmap topMarginBitmap;

    public NotepadLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        loadBitmaps(context);
    }

    private void loadBitmaps(Context context) {
        lineBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notepad_line);
        topMarginBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notepad_top_margin);

        topMarginSrcRect = new Rect(0, 0, topMarginBitmap.getWidth(), topMarginBitmap.getHeight());
        lineSrcRect = new Rect(0, 0, lineBitmap.getWidth(), lineBitmap.getHeight());

        // Layouts skip onDraw by default; clearing that flag makes the background painting run.
        setWillNotDraw(false);
    }

    public static int getNotepadTopMarginHeight() {
        return topMarginBitmap.getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int topMarginBitmapHeight = topMarginBitmap.getHeight();
        int lineCount = (viewHeight - topMarginBitmapHeight) / lineBitmap.getHeight();
        int heightOffset = topMarginBitmap.getHeight();

        destRect = new Rect(0, 0, viewWidth, topMarginBitmap.getHeight());
        canvas.drawBitmap(topMarginBitmap, topMarginSrcRect, destRect, paint);

        for (int i = 0; i < lineCount + 1; i++) {
            destRect = new Rect(0, heightOffset, viewWidth, heightOffset + lineBitmap.getHeight());
            canvas.drawBitmap(lineBitmap, lineSrcRect, destRect, paint);
            heightOffset += lineBitmap.getHeight();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spec sizes, not the measured sizes, set the drawn width and the line count.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
    }
}
