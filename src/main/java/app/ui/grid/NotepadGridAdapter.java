/*
 * Feeds the main notepad grid. loadCursor copies each row's name, id, color and thumbnail into
 * four parallel lists. getView draws one item per entry, plus one trailing item for adding a
 * notepad. Taps and long presses go to the NotepadGridListener from setListener, which is read at
 * click time, so a listener set after the views are built still receives them.
 */
package app.ui.grid;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ImageUtil;
import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class NotepadGridAdapter extends BaseAdapter {

    // Declare Variables

    private LayoutInflater inflater;

    private final List<String> notepadNames;
    private final List<Integer> notepadIds;
    private final List<Integer> notepadColors;
    private final List<Bitmap> thumbnails;

    private final Context context;
    /**
     * Stays null until setListener; every handler checks for null before calling it.
     */
    private NotepadGridListener listener=null;

    public NotepadGridAdapter(Context context
    ) {
        notepadNames= new ArrayList<>();
        notepadIds= new ArrayList<>();
        notepadColors= new ArrayList<>();
        thumbnails= new ArrayList<>();
        this.context = context;
    }


    /**
     * Clears before the null check, so a null cursor leaves just the add item; the cursor is not
     * closed here.
     */
    public void loadCursor(Cursor cursor) {
        notepadNames.clear();
        notepadIds.clear();
        notepadColors.clear();
        thumbnails.clear();

        if(cursor==null) return;
        if(cursor.getCount() > 0) {
            if(cursor.moveToFirst()) {
                do {

                    String notepadName=cursor.getString(cursor.getColumnIndex("notepad"));
                    notepadNames.add(notepadName );

                    notepadIds.add(cursor.getInt(cursor.getColumnIndex("_id")));

                    notepadColors.add(cursor.getInt(cursor.getColumnIndex("notepadColor")));

                    Bitmap thumb=ImageUtil.loadIcon(notepadName);
                    thumbnails.add(thumb);



                }
                while(cursor.moveToNext());
            }
        }
    }

    public void setListener(NotepadGridListener listener){
        this.listener=listener;
    }

    @Override
    public int getCount() {
        // The extra slot is the last position, equal to notepadIds.size(); with no notepads the
        // count is 1.
        return notepadNames.size()+1; //add 1 for the 'add' notepad button.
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
    public View getView(final int position, View view, ViewGroup parent) {
        // Declare Variables
        ImageView nCoverT,nImage;
        TextView nTitleTV;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.notepad_grid_item, parent, false);


        nCoverT=(ImageView)itemView.findViewById(R.id.notepadIcon);
        nImage=(ImageView)itemView.findViewById(R.id.notepadCustomImage);
        nTitleTV = (TextView) itemView.findViewById(R.id.textAbove);


        // The add slot is tested before any list read, because get at that position would throw.
        // Its click reports id -1000 with an empty name.
        if(position==notepadIds.size()){
            //add notepad button
            nCoverT.setImageResource(R.drawable.icon_notepad_big_add_gray);
            nTitleTV.setText(R.string.add_notepad);
            nTitleTV.setTextColor(Color.rgb(180, 180, 180));

            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if(listener!=null){
                        listener.onNotepadClick(-1000, "");
                    }
                }
            });
            return itemView;
        }

        // Capture position and set to the TextViews

        //set text above
        nTitleTV.setText(notepadNames.get(position));

        //set notepad image
        try {
            // Mask over thumbnail, or a solid cover chosen by color index. Here the catch falls
            // back to the blue cover drawable.
            if(thumbnails.get(position)!=null){
                nCoverT.setImageResource(AppConfig.iconMasks[notepadColors.get(position)]);
                nImage.setImageBitmap(thumbnails.get(position));
            }else{
                nCoverT.setImageResource(AppConfig.iconCovers[notepadColors.get(position)]);
                nImage.setImageResource(0);
            }
        }catch(Exception e){
            nCoverT.setImageResource(R.drawable.icon_cover_notepad_blue);
        }

        //set normal click

        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(listener!=null){
                    // Id and name are read from the lists at click time, using the position bound
                    // when the view was built.
                    listener.onNotepadClick(notepadIds.get(position),notepadNames.get(position));
                }
            }
        });

        //set long click

        itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(listener!=null){
                    listener.onNotepadLongClick();
                }
                // Returning true consumes the long press even without a listener, so no normal
                // click follows it.
                return true;
            }
        });

        return itemView;
    }
}
