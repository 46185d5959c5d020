/*
 * Backs a list of photo entries where each row shows a date, a position counter, a thumbnail and a
 * check box, and exposes the checked rows to the sharing code. checkBoxes holds one CheckBox per
 * entry; it starts with detached placeholders, and getView swaps each for the row's real check box
 * after copying its checked state, so selection outlives row re-creation. thumbnails caches one
 * bitmap per entry once loaded. The getChecked methods walk checkBoxes in index order, and every
 * selection change ends in notifySelectionChanged, which reports the recomputed count to the
 * listener.
 */
package zaltazo.photoClassNotebook.Share;

import app.notebook.storage.PhotoList;
import app.notebook.storage.PhotoRecord;

import app.util.DateUtil;
import app.util.ImageLoader;
import app.util.ImageUtil;
import app.util.MarkupUtil;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ShareSelectionAdapter extends BaseAdapter {
    Context context;
    PhotoList source;
    LayoutInflater inflater;
    /**
     * Overwritten on each getView call and only meaningful during that call.
     */
    PhotoRecord currentItem;
    /**
     * Indexed by entry position and sized once from source.getCount() in the constructor.
     */
    ArrayList<CheckBox> checkBoxes=new ArrayList<CheckBox>();
    /**
     * Null marks a position whose thumbnail has not been loaded or could not be built.
     */
    ArrayList<Bitmap> thumbnails=new ArrayList<Bitmap>();
    SelectionListener listener;

    public ShareSelectionAdapter(Context context, PhotoList source) {
        this.source=source;
        this.context=context;

        for (int i=0;i<source.getCount();i++) {
            checkBoxes.add(new CheckBox(context));
            thumbnails.add(null);
        }
    }

    /**
     * Collects the formatted date of each checked entry, and skips dates that format to null.
     */
    public ArrayList<String> getCheckedDates()
    {
        String datetext;
        ArrayList<String> dates;

        dates=new ArrayList<String>();

        for (int i=0;i<this.checkBoxes.size();i++) {
            if (this.checkBoxes.get(i).isChecked()) {
                datetext=DateUtil.formatDate(source.getPhotoDate(i));
                if (datetext!=null)
                    dates.add(datetext);
            }
        }
        return dates;
    }
    public ArrayList<String> getCheckedDrawPaths()
    {
        ArrayList<String> paths;
        String path;

        paths=new ArrayList<String>();

        for (int i=0;i<this.checkBoxes.size();i++) {
            if (this.checkBoxes.get(i).isChecked()) {
                // A null drawing path becomes an empty string, keeping one entry per checked row
                // so this list stays index-aligned with getCheckedPhotoPaths.
                path=source.getDrawPathString(i);
                if (path==null)
                    path="";
                paths.add(path);
            }
        }
        return paths;
    }
    public ArrayList<String> getCheckedPhotoPaths()
    {
        ArrayList<String> paths;
        String path;

        paths=new ArrayList<String>();

        for (int i=0;i<this.checkBoxes.size();i++) {
            if (this.checkBoxes.get(i).isChecked()) {
                path=source.getPhotoPath(i);
                if (path==null)
                    path="";
                paths.add(path);
            }
        }
        return paths;
    }
    public ArrayList<String> getCheckedTexts()
    {
        ArrayList<String> texts;
        String text;

        texts=new ArrayList<String>();

        for (int i=0;i<this.checkBoxes.size();i++) {
            if (this.checkBoxes.get(i).isChecked()) {
                // Markup is stripped before adding; entries whose result is null are left out.
                text= MarkupUtil.stripMarkup(source.getTextAbove(i));
                if (text!=null)
                    texts.add(text);
            }
        }
        return texts;
    }

    public int getCheckedCount() {
        int count=0;
        for (int i=0;i<this.checkBoxes.size();i++) {
            if (this.checkBoxes.get(i).isChecked()) {
                count++;
            }
        }
        return count;
    }
    /**
     * Only rows with a photo file are changed, so a row that has only a drawing keeps its current
     * state; the listener is notified once after the loop.
     */
    public void setAllChecked(Boolean checked) {
        for (int i=0;i<this.checkBoxes.size();i++) {
            if (source.getPhotoFile(i)!=null)
                this.checkBoxes.get(i).setChecked(checked);
        }
        notifySelectionChanged();
    }

    /**
     * Returns entry ids from source, not list positions.
     */
    public ArrayList<Integer> getCheckedIds()
    {
        ArrayList<Integer> indices;
        indices=new ArrayList<Integer>();

        for (int i=0;i<this.checkBoxes.size();i++) {
            if (this.checkBoxes.get(i).isChecked()) {
                indices.add(source.getEntryId(i));
            }
        }
        return indices;

    }
    @Override
    public int getCount() {
        return source.getCount();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        TextView date,order;
        ImageView photo;
        Bitmap photoBitmap;

        final CheckBox checkBox;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        view=this.inflater.inflate(R.layout.notepad_share_item,parent,false);
        currentItem=source.getEntry(position);

        date=(TextView)view.findViewById(R.id.date);
        order=(TextView)view.findViewById(R.id.order);
        photo=(ImageView)view.findViewById(R.id.photo);
        checkBox=(CheckBox)view.findViewById(R.id.checkBox);

        date.setText(DateUtil.formatDate(currentItem.photoDate));
        order.setText(String.valueOf(position+1)+"/"+String.valueOf(getCount()));

        try {
            // Both images are loaded scaled and, when both exist, the drawing is combined with the
            // photo; the result is cached so later calls reuse it without reading files.
            if (thumbnails.get(position)==null) {
                File photoFile = source.getPhotoFile(position);
                File drawFile = source.getDrawFile(position);

                photoBitmap=null;
                Bitmap drawBitmap=null;

                if (photoFile!=null)
                    photoBitmap=ImageUtil.loadScaledBitmap(photoFile,400);
                if (drawFile!=null)
                    drawBitmap=ImageUtil.loadScaledBitmap(drawFile,400);

                if (photoBitmap==null) {
                    if (drawBitmap!=null) {
                        thumbnails.set(position,drawBitmap);
                        photo.setImageBitmap(drawBitmap);
                    } else {
                        // With neither image nothing is cached, so the next getView for this
                        // position tries loading again.
                        photo.setImageResource(R.drawable.noimage);
                        notifySelectionChanged();
                    }
                } else {
                    if (drawBitmap!=null)
                        photoBitmap= ImageLoader.combineBitmaps(drawBitmap,photoBitmap);
                    thumbnails.set(position,photoBitmap);
                    photo.setImageBitmap(photoBitmap);
                }
            }
            else {
                photoBitmap = thumbnails.get(position);
                photo.setImageBitmap(photoBitmap);
            }
        } catch (Exception e) {
            // Any failure while loading or combining falls back to the placeholder image and
            // leaves the cache slot as it was.
            photo.setImageResource(R.drawable.noimage);
            notifySelectionChanged();
        }
        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the check box in the row holding the tapped image and records it for
                // this position before toggling it.
                RelativeLayout parentView=(RelativeLayout)view.getParent();
                CheckBox checkBox=(CheckBox)parentView.findViewById(R.id.checkBox);

                if (checkBox!=null) {
                    checkBoxes.set(position, checkBox);
                }
                if (checkBoxes.get(position).isChecked())
                    checkBoxes.get(position).setChecked(false);
                else
                    checkBoxes.get(position).setChecked(true);
                notifySelectionChanged();
            }
        });

        if (checkBoxes.get(position)==null)
            checkBox.setChecked(false);
        else {
            // Copies the state from the box stored for this position, either the constructor's
            // placeholder or an earlier row's box, so the check survives the row being re-created.
            checkBox.setChecked(checkBoxes.get(position).isChecked());
        }
        checkBoxes.set(position,checkBox);
        // The check box toggles itself on tap, so this listener only reports the new count.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                notifySelectionChanged();
            }
        });
        return view;
    }

    /**
     * Negative positions are ignored, and rows without a photo file are left unchanged with no
     * notification.
     */
    public void setItemChecked(final int position, Boolean value) {
        if (position<0)
            return;

        if (source.getPhotoFile(position)!=null) {
            checkBoxes.get(position).setChecked(value);
            notifySelectionChanged();
        }
    }

    /**
     * Notifies at once so the new listener receives the current count without waiting for a
     * change.
     */
    public void setSelectionListener(SelectionListener listener) {
        this.listener = listener;
        notifySelectionChanged();
    }

    /**
     * Recounts all check boxes on each call rather than keeping a running total.
     */
    public void notifySelectionChanged() {
        if (listener != null)
            listener.onCountChanged(getCheckedCount());
    }
}
