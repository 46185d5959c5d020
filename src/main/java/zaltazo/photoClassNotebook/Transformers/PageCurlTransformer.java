/*
 * Turns ViewPager page positions into curls for pages that accept a curl factor. Within one page
 * of centre, the pager's slide is cancelled so the page stays put, and positions in [-1, 1] are
 * passed on as the factor.
 */
package zaltazo.photoClassNotebook.Transformers;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageCurlTransformer implements ViewPager.PageTransformer {

    @Override
    public void transformPage(View page, float position) {
        if (page instanceof CurlFactorTarget) {
            // For example, position 0.4 and width 500 give -200, which cancels the pager's own 200
            // px shift.
            float xTranslation = (position > -1 && position < 1) ? -position * page.getWidth() : 0f;
            page.setTranslationX(xTranslation);

            if (position <= 1 && position >= -1) {
                ((CurlFactorTarget) page).setCurlFactor(position);
            }
        }
    }
}
