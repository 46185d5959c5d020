/*
 * Wraps the notebook pager with left and right arrow buttons. loadPages builds a PageAdapter from
 * a cursor, and the query methods give data for the current, next and previous entries. Pager
 * position 0 is the cover, so entry queries subtract one from the position, and on the cover they
 * return an empty string or -1. Page changes update the arrow visibility, vibrate when a move
 * settles and tell the listener whether the current page is still blank and so editable. loadPages
 * must run before setPhotoSliderListener or any query, because those methods use the adapter.
 */
package zaltazo.photoClassNotebook.PageSlider;

import app.util.VibrationHelper;

import zaltazo.photoClassNotebook.R;
import zaltazo.photoClassNotebook.Transformers.PageCurlTransformer;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

// controls the notepad
// has two components: PageAdapter and DeactivatableViewPager (pager)
public class PageSlider extends LinearLayout {
    private Context context;
    private ImageButton leftNav;
    private ImageButton rightNav;
    private PageSliderListener listener;

    private PageAdapter adapter;
    private DeactivatableViewPager pager;

    VibrationHelper vibrationHelper;

    public PageSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        this.context = context;
        vibrationHelper = new VibrationHelper(context);
        // Inflates the slider layout into this view, so the pager and the buttons are found as its
        // children.
        inflate(context, R.layout.notepad_slider, this);
        pager = (DeactivatableViewPager) findViewById(R.id.photoPager);
        leftNav = (ImageButton) findViewById(R.id.left_nav);
        rightNav = (ImageButton) findViewById(R.id.right_nav);

        leftNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousPage();
            }
        });
        rightNav.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextPage();
            }
        });

        // A long press on either arrow opens the menu; the listener must be set by then.
        leftNav.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onMenuRequested();
                return true;
            }
        });
        rightNav.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                listener.onMenuRequested();
                return true;
            }
        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {}

            @Override
            public void onPageScrollStateChanged(int state){
                // Vibrates once a swipe or an animated move starts settling onto its target page.
                if(state == ViewPager.SCROLL_STATE_SETTLING){
                    vibrationHelper.vibrate();
                }
            }

            @Override // updates the navigation buttons and its listener
            public void onPageSelected(int position) {
                // The arrows hide at the ends: position 0 (the cover) has no left arrow and the
                // last position has no right arrow. With 4 entries the count is 5, so position 4
                // hides the right arrow.
                if (position == 0) {
                    leftNav.setVisibility(View.GONE);
                } else {
                    leftNav.setVisibility(View.VISIBLE);
                }

                if (position == getCount() - 1) {
                    rightNav.setVisibility(View.GONE);
                } else {
                    rightNav.setVisibility(View.VISIBLE);
                }

                if (listener != null) {
                    listener.onEditableChanged(canEditPage());
                }
            }
        });

        //sets transformer
        pager.setPageTransformer(true, new PageCurlTransformer());

        leftNav.setVisibility(GONE);
    }

    private Boolean canEditPage() {
        // The cover check comes first, because the checks below subtract one from the position and
        // would read index -1 on the cover. A page is editable only when it has no text, photo or
        // drawing.
        if (getCurrentItem() == 0) return false;
        if (hasTextAbove()) return false;
        if (hasPhoto()) return false;
        if (hasDrawingFile()) return false;
        return true;
    }

    /**
     * A count of 1 means the list has no entries, only the cover.
     */
    private boolean hasOnlyCover() {
        // getCount is looking at adapter
        return adapter.getCount() == 1;
    }

    private void updateVisibility() {
        // A count of 0 comes from the adapter's fallback when the list cannot report a count; the
        // whole slider is then hidden.
        if (getCount() == 0) {
            setVisibility(GONE);
        }

        if (hasOnlyCover()) {
            leftNav.setVisibility(GONE);
            rightNav.setVisibility(GONE);
        }
    }

    public void fadeIn() {
        // Animates alpha from 0 to 1 over 100 ms, starting slowly and speeding up.
        ObjectAnimator fadeInAnim = ObjectAnimator.ofFloat(this,
                "alpha", 0.0f, 1.0f);

        fadeInAnim.setDuration(100);
        fadeInAnim.setInterpolator(new AccelerateInterpolator());
        fadeInAnim.start();
    }

    /**
     * Hides both arrows and turns off swiping, so the current page stays where it is.
     */
    public void lockNavigation() {
        leftNav.setVisibility(GONE);
        rightNav.setVisibility(GONE);
        pager.setPagingEnabled(false);
    }

    public Boolean hasDrawingFile() {
        // Subtracts one for the cover. On the cover this asks for index -1, which canEditPage
        // avoids by checking for the cover first.
        return adapter.getDrawFile(pager.getCurrentItem() - 1) != null;
    }

    public PageAdapter getAdapter() {
        return this.adapter;
    }

    public int getCount() {
        return this.adapter.getCount();
    }

    public String getCurrentDrawFileName() {
        // The cover has no drawing; an empty string stands for none, as the adapter also returns
        // for entries without a file.
        if (pager.getCurrentItem() == 0) {
            return "";
        }
        return adapter.getDrawFileName(pager.getCurrentItem() - 1);
    }

    public String getCurrentDrawPath() {
        if (pager.getCurrentItem() == 0) {
            return "";
        }
        return adapter.getDrawPath(pager.getCurrentItem() - 1);
    }

    public int getCurrentItem() {
        return pager.getCurrentItem();
    }

    public int getCurrentOrderId() {
        if (pager.getCurrentItem() == 0) {
            // -1 marks the cover, which has no entry.
            return -1;
        }
        return adapter.getOrderId(pager.getCurrentItem() - 1);
    }

    public int getCurrentPhotoId() {
        if (pager.getCurrentItem() == 0) {
            return -1;
        }
        return adapter.getPhotoId(pager.getCurrentItem() - 1);
    }

    public String getCurrentPhotoPath() {
        if (pager.getCurrentItem() == 0) {
            return "";
        }
        return adapter.getPhotoPath(pager.getCurrentItem() - 1);
    }

    public String getCurrentTextAbove() {
        if (pager.getCurrentItem() == 0) {
            return "";
        }
        return adapter.getTextAbove(pager.getCurrentItem() - 1);
    }

    /**
     * The next page is at position + 1, whose list index is position. For example, on position 2
     * this reads index 2. The last page (position getCount() - 1) has no next page and gives -1.
     */
    public int getNextOrderId() {
        int currentPosition = pager.getCurrentItem();
        if (currentPosition < getCount() - 1) {
            return adapter.getOrderId(currentPosition + 1 - 1);
        }
        return -1;
    }

    public int getNextPhotoId() {
        int currentPosition = pager.getCurrentItem();
        if (currentPosition < getCount() - 1) {
            // Same mapping as getNextOrderId: the list index of the next position equals the
            // current position.
            return adapter.getPhotoId(currentPosition + 1 - 1);
        }
        return -1;
    }

    public int getPreviousOrderId() {
        int currentPosition = pager.getCurrentItem();
        // Position 1 is the first entry and the page before it is the cover, so positions 0 and 1
        // both give -1. Position 3 reads index 1.
        if (currentPosition > 1) {
            return adapter.getOrderId(currentPosition - 1 - 1);
        }
        return -1;
    }

    public int getPreviousPhotoId() {
        int currentPosition = pager.getCurrentItem();
        if (currentPosition > 1) {
            return adapter.getPhotoId(currentPosition - 1 - 1);
        }
        return -1;
    }

    public void unlockNavigation() {
        // Shows both arrows whatever the position; the next page change applies the end rules
        // again.
        leftNav.setVisibility(VISIBLE);
        rightNav.setVisibility(VISIBLE);
        pager.setPagingEnabled(true);
    }

    public void goToPage(int page) {
        // Takes a pager position, so entry index i is at page i + 1; the move is animated.
        pager.setCurrentItem(page, true);
    }

    public void goToLastPage() {
        // getCount() is one past the last position; ViewPager clamps it, so this lands on the last
        // entry.
        pager.setCurrentItem(getCount(), true);
    }

    public void nextPage() {
        int currentPosition = pager.getCurrentItem();
        if (currentPosition < getCount()) {
            pager.setCurrentItem(currentPosition + 1, true);
        }
    }

    public Boolean hasPhoto() {
        return adapter.getPhotoFile(pager.getCurrentItem() - 1) != null;
    }

    public void previousPage() {
        int currentPosition = pager.getCurrentItem();
        if (currentPosition > 0) {
            pager.setCurrentItem(currentPosition - 1, true);
        }
    }

    // loads data and then notifies the pager that the data has changed
    public void loadPages(int notepadId, String notepadName, int notepadColor, Cursor listCursor) {
        // A new adapter replaces any previous one, and its listener starts out unset, so
        // setPhotoSliderListener must be called again.
        this.adapter = new PageAdapter(context, notepadId, notepadName, notepadColor, listCursor);
        pager.setAdapter(adapter);
        updateVisibility();
    }

    public Boolean hasTextAbove() {
        String text;
        try {
            // On the cover the index is -1; if the list throws for that index, the result is
            // false.
            text = adapter.getTextAbove(pager.getCurrentItem() - 1);
        } catch (Exception e) {
            return false;
        }

        if (text == null) {
            return false;
        }
        // Null text and empty text both count as no text.
        return !adapter.getTextAbove(pager.getCurrentItem() - 1).equals("");
    }

    public void setPhotoSliderListener(PageSliderListener listener) {
        // Gives the same listener to the adapter's page taps and to this class's arrows and page
        // changes; the adapter must already exist.
        this.adapter.setListener(listener);
        this.listener = listener;
    }
}
