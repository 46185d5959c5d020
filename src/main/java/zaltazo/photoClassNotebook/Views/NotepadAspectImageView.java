/*
 * Image view that keeps the measured height and forces the width to 0.7 of it, rounded, whatever
 * the width spec; for example, height 500 gives width 350.
 */
package zaltazo.photoClassNotebook.Views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class NotepadAspectImageView extends AppCompatImageView {
    public NotepadAspectImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int measuredHeight = getMeasuredHeight();
        setMeasuredDimension(Math.round(measuredHeight * 0.7f), measuredHeight);
    }
}
