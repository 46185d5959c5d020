/*
 * Backs a grid where the user ticks notepads to back up. loadCursor rebuilds six parallel lists
 * from a notepad cursor, one entry per row, with every box starting unticked. getView draws an
 * item from those lists and writes checkbox changes back into checkedStates. getCheckedIds reads
 * the ticked ids back out, and the id lookups map an id to its color or name.
 */
package app.ui.grid;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import app.notebook.storage.NotepadDatabase;
import app.util.ImageUtil;
import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class BackupSelectionAdapter extends BaseAdapter {

    // Declare Variables

    private LayoutInflater inflater;

    /**
     * All six lists are parallel by index and must stay the same length; only loadCursor adds to
     * them, while getView only overwrites checkedStates entries.
     */
    private final List<String> notepadNames;
    private final List<Integer> notepadIds;
    private final List<Integer> notepadColors;
    private final List<Integer> pageCounts;
    private final List<Bitmap> thumbnails;
    private final List<Boolean> checkedStates;

    private final Context context;

    public BackupSelectionAdapter(Context context
    ) {
        notepadNames= new ArrayList<>();
        notepadIds= new ArrayList<>();
        notepadColors= new ArrayList<>();
        pageCounts= new ArrayList<>();
        thumbnails= new ArrayList<>();
        checkedStates= new ArrayList<>();
        this.context = context;
    }

    /**
     * Walks checkedStates by index; for example, states [false,true,true] with ids [4,7,9] give
     * [7,9]. Returns an empty list before any load.
     */
    public ArrayList<Integer> getCheckedIds(){
        ArrayList<Integer> checkedIds=new ArrayList<>();
        for(int i=0;i<checkedStates.size();i++){
            if(checkedStates.get(i)){
                checkedIds.add(notepadIds.get(i));
            }
        }
        return checkedIds;
    }

    /**
     * indexOf finds the first matching id; an id that was not loaded gives -1, and get(-1) throws
     * IndexOutOfBoundsException.
     */
    public int getColorForId(int id){
        int position=notepadIds.indexOf(id);
        return notepadColors.get(position);
    }

    /**
     * Same lookup as getColorForId, with the same exception for an unknown id.
     */
    public String getNameForId(int id){
        int position=notepadIds.indexOf(id);
        return notepadNames.get(position);
    }

    public void loadCursor(Cursor cursor) {
        NotepadDatabase notedb=new NotepadDatabase(context);

        // Lists are cleared before the null check, so passing null empties the grid.
        notepadNames.clear();
        notepadIds.clear();
        notepadColors.clear();
        checkedStates.clear();
        pageCounts.clear();
        thumbnails.clear();

        if(cursor==null) return;
        if(cursor.getCount() > 0) {
            // The cursor is only read, not closed; closing it stays with the caller.
            if(cursor.moveToFirst()) {
                do {
                    String notepadName = cursor.getString(cursor.getColumnIndex("notepad"));
                    notepadNames.add(notepadName);

                    int notepadId = cursor.getInt(cursor.getColumnIndex("_id"));
                    notepadIds.add(notepadId);

                    notepadColors.add(cursor.getInt(cursor.getColumnIndex("notepadColor")));

                    // One photo query runs per notepad to count its pages, and each photo cursor
                    // is closed once the count is read.
                    Cursor photos = notedb.getPhotos(notepadId);
                    pageCounts.add(photos.getCount());
                    photos.close();
                    // A null thumbnail is stored as is; getView then shows the plain colored
                    // cover.
                    Bitmap thumb=ImageUtil.loadIcon(notepadName);
                    thumbnails.add(thumb);
                    checkedStates.add(false);

                }
                while(cursor.moveToNext());
            }
        }

    }

    @Override
    public int getCount() {
        return notepadNames.size();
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
        TextView nTitleTV, nPagesTV;
        final CheckBox nBox;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Each call inflates a fresh item view, so the listeners set below always belong to this
        // position.
        View itemView = inflater.inflate(R.layout.notepad_backup_grid_item, parent, false);


        nCoverT=(ImageView)itemView.findViewById(R.id.notepadIcon);
        nImage=(ImageView)itemView.findViewById(R.id.notepadCustomImage);
        nBox=(CheckBox)itemView.findViewById(R.id.toBackup);
        nTitleTV = (TextView) itemView.findViewById(R.id.textAbove);
        nPagesTV = (TextView) itemView.findViewById(R.id.numPhotos);


        // Capture position and set to the TextViews

        //set text above
        nTitleTV.setText(notepadNames.get(position));

        //set notepad image
        try {
            // With a thumbnail, the color index picks a mask from iconMasks shown with the image.
            // Without one, it picks a solid cover from iconCovers and clears the custom image. Any
            // exception, such as a color outside the array, falls to the catch, which shows the
            // first cover.
            if(thumbnails.get(position)!=null){
                nCoverT.setImageResource(AppConfig.iconMasks[notepadColors.get(position)]);
                nImage.setImageBitmap(thumbnails.get(position));
            }else{
                nCoverT.setImageResource(AppConfig.iconCovers[notepadColors.get(position)]);
                nImage.setImageResource(0);
            }
        }catch(Exception e){
            nCoverT.setImageResource(AppConfig.iconCovers[0]);
        }

        try{
            nBox.setChecked(checkedStates.get(position));
        }catch(Exception e){

        }

        // The page count is appended to the label text, so a notepad with 12 photos shows the
        // label followed by "12".
        nPagesTV.setText(context.getString(R.string.number_of_pages)+pageCounts.get(position).toString());

        //set the checkbox listener
        nBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // By the time this runs, the click has already flipped the box, so its current
                // state is what gets stored.
                checkedStates.set(position,nBox.isChecked());
            }
        });

        //set the whole item on click listener
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A tap elsewhere on the item flips the box by hand, then stores the new state the
                // same way.
                nBox.setChecked(!nBox.isChecked());
                checkedStates.set(position,nBox.isChecked());
            }
        });

        return itemView;
    }
}
