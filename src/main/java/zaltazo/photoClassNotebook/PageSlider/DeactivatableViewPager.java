/*
 * A ViewPager whose swiping can be switched off: while the flag is false, both touch hooks return
 * false before ViewPager sees the event, so no swipe can start.
 */
package zaltazo.photoClassNotebook.PageSlider;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class DeactivatableViewPager extends ViewPager {

    private boolean pagingEnabled;

    public DeactivatableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The flag is tested first, so when paging is off the superclass is never called and gets
        // no part of the gesture.
        return this.pagingEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return this.pagingEnabled && super.onTouchEvent(event);
    }

    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }
}
