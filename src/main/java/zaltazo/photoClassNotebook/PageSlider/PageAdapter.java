/*
 * Builds the pages of a notebook for a ViewPager from a PhotoList made out of a cursor of entries.
 * Pager position 0 is a cover with the notebook name and cover image. Every later position p shows
 * list entry p - 1 with its date, formatted text, photo, drawing overlay and an "n / total"
 * counter. Taps and long presses on page parts go to one PageSliderListener that is set after
 * construction. The public getters take list indexes, not pager positions. The hint toast and its
 * counter are shared by all pages of one adapter.
 */
package zaltazo.photoClassNotebook.PageSlider;

import app.notebook.storage.PhotoList;
import app.util.DateUtil;
import app.util.ImageLoader;
import app.util.ImageUtil;
import app.util.MarkupUtil;

import config.AppConfig;

import zaltazo.photoClassNotebook.R;
import zaltazo.photoClassNotebook.Views.NotepadLayout;
import zaltazo.photoClassNotebook.ZoomImageEdit.DrawingView;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;

import java.io.File;
import java.util.ArrayList;

public class PageAdapter extends PagerAdapter {
    private final LayoutInflater inflater;
    /**
     * List index i is shown at pager position i + 1.
     */
    public final PhotoList pageData;
    Context context;
    /**
     * Null until setListener is called; most click handlers check it before forwarding.
     */
    private PageSliderListener listener;
    /**
     * Last hint toast shown, kept so the next tap can cancel it and hints don't queue up.
     */
    Toast toast;
    /**
     * Counts the hints shown by this adapter across all pages; after five, a tap only cancels the
     * last one.
     */
    int toastCount = 0;


    public PageAdapter(Context context, int notepadId, String notepadName, int notepadColor, Cursor photoCursor) {
        this.pageData = new PhotoList(notepadId, notepadName, notepadColor, photoCursor);
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Escapes HTML first so literal angle brackets in the user text stay text, then converts the
     * markup to HTML and colour tags and parses it. Compact mode is used on Android N and later.
     * If parsing throws, the raw HTML string is shown instead.
     */
    private void setHtmlText(TextView textView, String textString){
        String htmlString = MarkupUtil.toHtmlColor(MarkupUtil.toHtml(MarkupUtil.escapeHtml(textString)));
        Log.e("htmlString", htmlString);
        try {
            Spanned spanned;
            // FROM_HTML_MODE_COMPACT = 63
                spanned = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ?
                    Html.fromHtml(htmlString,
                            Html.FROM_HTML_MODE_COMPACT)
                    :
                    Html.fromHtml(htmlString);
            textView.setText(spanned);

        } catch (Exception e) {
            textView.setText(htmlString);
        }
    }

    /**
     * Returns the pixel height of the digit 8 in the field's current paint, used as a line unit
     * for the layout. It depends on the text size, not on what the field contains.
     */
    private int measureTextHeight(EditText editText) {
        Rect bounds = new Rect();

        TextPaint paint = editText.getPaint();
        paint.getTextBounds("8", 0, 1, bounds);
        return bounds.height();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The page root returned by instantiateItem is its own key, so it is removed directly; the
        // cast expects the root of both page layouts to be a FrameLayout.
        container.removeView((FrameLayout) object);
    }

    @Override
    public int getCount() {
        // If the list cannot report a count, zero pages are shown, not even the cover, and
        // PageSlider then hides itself.
        try {
            // +1 for Cover
            return this.pageData.getCount() + 1;
        } catch (Exception e) {
            return 0;
        }
    }

    @Override
    public Object instantiateItem(final ViewGroup container, final int position) {
        View page;
        if (position == 0) {
            page = inflater.inflate(R.layout.notepad_cover_item, container, false);
            TextView notepadName = (TextView) page.findViewById(R.id.coverTitle);
            ImageView imageCustomCover = (ImageView) page.findViewById(R.id.imageCoverCustomImage);
            notepadName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onFolderClicked();
                    }
                }
            });
            LinearLayout coverLayout = (LinearLayout) page.findViewById(R.id.coverLayout);

            // Any failure, including a colour outside the image arrays, falls back to the first
            // cover image.
            try {
                // When a custom cover image exists, it sits over the mask background for the
                // notepad colour; otherwise the plain cover for that colour is used. The colour
                // value is used directly as the array index.
                Bitmap coverImage = ImageUtil.loadCover(pageData.getNotepadName());
                if (coverImage != null) {
                    coverLayout.setBackgroundResource(AppConfig.maskImages[pageData.getNotepadColor()]);
                    imageCustomCover.setImageBitmap(coverImage);
                } else {
                    coverLayout.setBackgroundResource(AppConfig.coverImages[pageData.getNotepadColor()]);
                }
            } catch (Exception e) {
                coverLayout.setBackgroundResource(AppConfig.coverImages[0]);
            }

            notepadName.setText(pageData.getNotepadName().toUpperCase());
            container.addView(page);
            return page;


        } else {
            // Shift by one for the cover: pager position 3 reads list index 2.
            final int pageIndex = position - 1;
            page = inflater.inflate(R.layout.notepad_page_item, container, false);

            final ImageView photo = (ImageView) page.findViewById(R.id.photo);
            final EditText photoDate = (EditText) page.findViewById(R.id.photoDate);
            final EditText textAbove = (EditText) page.findViewById(R.id.textAbove);
            final EditText orderId = (EditText) page.findViewById(R.id.orderId);
            final EditText notepadFolder = (EditText) page.findViewById(R.id.notepadFolder);
            RelativeLayout notepadPageItem = (RelativeLayout) page.findViewById(R.id.notepadLayout);

            final DrawingView drawingView = (DrawingView) page.findViewById(R.id.drawOverlay);
            // set tag to identify drawingView
            drawingView.setTag("drawOverLay" + position);
            Space mSpace = (Space) page.findViewById(R.id.marginSpace);

            // ADJUST textAboveText HEIGHT

            int textHeight = measureTextHeight(textAbove);
            ViewGroup.LayoutParams layoutParams = mSpace.getLayoutParams();
            // Splits the notepad top margin between the spacer and the text's top margin so the
            // two add up to it. A margin of 120 and a text height of 20 give a spacer of 80 and a
            // text margin of 40.
            layoutParams.height = NotepadLayout.getNotepadTopMarginHeight() - (textHeight * 2);

            RelativeLayout.LayoutParams lp2 = (RelativeLayout.LayoutParams) textAbove.getLayoutParams();
            lp2.setMargins(0, (2 * textHeight), 0, 0);

            textAbove.setLayoutParams(lp2);

            photoDate.setText(DateUtil.formatDate(pageData.getPhotoDate(pageIndex)));
            notepadFolder.setText(pageData.getNotepadName().toUpperCase());

            // Empty text hides the field completely so it takes no space.
            if (pageData.getTextAbove(pageIndex).length() != 0) {
                textAbove.setVisibility(View.VISIBLE);
                setHtmlText(textAbove, pageData.getTextAbove(pageIndex));

            } else {
                textAbove.setVisibility(View.GONE);
            }

            // The counter is 1-based and leaves out the cover: index 2 of 10 entries reads "3 /
            // 10".
            orderId.setText((pageIndex + 1) + " / " + pageData.getCount());

            // load photo for current page
            try{
                // A missing file or a failed load leaves the image view empty without stopping the
                // page build.
                File photoFile = pageData.getPhotoFile(pageIndex);
                if (photoFile != null) {
                    ImageLoader imageLoader = new ImageLoader(photoFile.getAbsolutePath());
                    Bitmap scaledPhoto = imageLoader.loadScaled(1200);

                    photo.setImageBitmap(scaledPhoto);
                }
            } catch (Exception e) {
                // the photo stays empty
            }

            // load drawing for current page
            try {
                // With no drawing file, or when loading fails, the overlay is hidden. Otherwise
                // the overlay gets a mutable bitmap loaded with the same 1200 limit as the photo.
                File file = pageData.getDrawFile(pageIndex);
                if (file != null) {
                    ImageLoader imageLoader = new ImageLoader(file.getAbsolutePath());
                    Bitmap scaledDraw = imageLoader.loadMutable(1200);

                    drawingView.setOriginalDraw(scaledDraw);
                } else {
                    drawingView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                drawingView.setVisibility(View.GONE);
                Log.e("drawImageError:", e.toString());
            }

            // Both values are read when the page is built, not when it is tapped.
            final String path = pageData.getPhotoPath(pageIndex);
            final ArrayList<String> paths = pageData.getPhotoPathsOrEmpty();

            photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps on a page with no photo path are ignored. Otherwise the whole path list
                    // is passed together with this page's list index.
                    if (listener != null && path != null) {
                        listener.onPhotoClicked(paths, pageIndex);
                    }
                }
            });

            // edit textView onLongClick
            textAbove.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Returning true consumes the long press, so the tap listener below does not
                    // also fire.
                    if (listener != null) listener.onEditRequested();
                    return true;
                }
            });

            // toast instructions
                textAbove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each tap first cancels the previous hint. A new hint is shown only for
                        // the first five taps across all pages of this adapter.
                        if(toast != null){
                            toast.cancel();
                        }
                        if (toastCount < 5){
                            toast = Toast.makeText(context, context.getString(R.string.long_click_to_edit), Toast.LENGTH_SHORT);
                            toast.show();
                            toastCount++;
                        }
                    }


                });

            photoDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onDateClicked();
                    }
                }
            });

            notepadFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onFolderClicked();
                    }
                }
            });

            orderId.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMenuRequested();
                }
            });

            notepadPageItem.setOnTouchListener(new View.OnTouchListener() {
                // passes touches on only in the upper half of the screen below the folder label
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Example: on a 2000-pixel-high display with the folder label at y 100, a
                    // touch at y 600 returns false, so the layout handles it itself and its click
                    // listener runs. A touch at y 1200 or y 50 is consumed here and no click
                    // follows. The touch y is relative to the layout, while the half height is
                    // taken from the whole display.
                    boolean reject = event.getY() < container.getResources().getDisplayMetrics().heightPixels / 2;
                    if(reject && event.getY() > notepadFolder.getY()){
                        return false;
                    } else{
                        return true;
                    }
                }

            });


            notepadPageItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // This is reached only by touches that the touch listener above lets through.
                    if(listener != null) listener.onEditRequested();
                }
            });
            container.addView(page);
            return page;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so an identity check is enough.
        return view == object;
    }

    /**
     * From here on, getters take a list index; PageSlider converts from a pager position by
     * subtracting one.
     */
    public File getDrawFile(int i) {
        return this.pageData.getDrawFile(i);
    }

    public String getDrawFileName(int i) {
        File file = this.pageData.getDrawFile(i);
        if (file != null) {
            return file.getName();
        }
        // An empty name means the entry has no drawing file.
        return "";
    }

    public String getDrawPath(int i) {
        return this.pageData.getDrawPathString(i);
    }

    public int getOrderId(int position) {
        return this.pageData.getOrderId(position);
    }

    public File getPhotoFile(int position) {
        return this.pageData.getPhotoFile(position);
    }

    public int getPhotoId(int position) {
        return this.pageData.getEntryId(position);
    }

    public String getPhotoPath(int position) {
        return this.pageData.getPhotoPathString(position);
    }

    public String getTextAbove(int position) {
        return this.pageData.getTextAbove(position);
    }

    /**
     * The handlers of pages already built read this field at click time, so they also pick up a
     * listener set later.
     */
    public void setListener(PageSliderListener listener) {
        this.listener = listener;
    }
}
