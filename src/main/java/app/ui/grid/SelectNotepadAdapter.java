/*
 * Shows notepads in a selection grid where every item wobbles and reports picks through
 * SelectNotepadListener.onSelection. loadCursor fills four parallel lists from a cursor. getView
 * builds each item, starts its wobble and records the view so clearAnimations can stop every
 * wobble later. A plain tap reports the mode current at tap time. In modes 0 and 1, a remove icon
 * reports action 1 instead. Icon visibility follows the mode at build time, so setMode changes
 * icons only on views built afterward.
 */
package app.ui.grid;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ImageUtil;
import config.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class SelectNotepadAdapter extends BaseAdapter {

    // Declare Variables

    private LayoutInflater inflater;

    private final List<String> notepadNames;
    private final List<Integer> notepadIds;
    /**
     * Each view returned by getView is added here and kept until clearAnimations; loadCursor does
     * not touch this list.
     */
    private final List<View> animatedViews;
    private final List<Integer> notepadColors;
    private final List<Bitmap> thumbnails;

    private final Context context;
    private SelectNotepadListener listener=null;
    /**
     * Starts at 0, one of the modes that show the remove icon.
     */
    private int mode=0;

    public SelectNotepadAdapter(Context context
    ) {
        notepadNames= new ArrayList<String>();
        notepadIds= new ArrayList<Integer>();
        animatedViews = new ArrayList<View>();
        notepadColors= new ArrayList<Integer>();
        thumbnails= new ArrayList<Bitmap>();
        this.context = context;
    }

    private void startWobble(View v){
        // Each duration is a random int from 70 to 99 ms: Math.random()*30 lies in [0,30),
        // truncates to 0..29, and 70 is added. Separate values keep rotation and shift out of
        // step.
        int duration=(int)(Math.random()*30)+70;
        int duration2=(int)(Math.random()*30)+70;

        // Rocks between -3 and +3 degrees about the view's centre, reversing on each repeat with
        // no end.
        RotateAnimation anim = new RotateAnimation(-3.0f, +3.0f,
                RotateAnimation.RELATIVE_TO_SELF, .5f,
                RotateAnimation.RELATIVE_TO_SELF, 0.5f);

        anim.setDuration(duration);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setFillAfter(true);

        // The shift ends at 2% of the view's own size on both axes.
        Animation shift=new TranslateAnimation(
                -1,.02f,Animation.RELATIVE_TO_SELF,.02f,
                -1,.02f,Animation.RELATIVE_TO_SELF,.02f
        );
        shift.setDuration(duration2);
        shift.setRepeatCount(Animation.INFINITE);
        shift.setRepeatMode(Animation.REVERSE);
        shift.setFillAfter(true);

        // With false, each child keeps its own interpolator instead of sharing the set's.
        AnimationSet wobble=new AnimationSet(false);
        wobble.addAnimation(anim);
        wobble.addAnimation(shift);

        // setAnimation attaches the set to run when the view is drawn, rather than starting it at
        // once as startAnimation would.
        v.setAnimation(wobble);
    }

    public void onItemClick(int position){
        if(listener!=null){
            listener.onSelection(mode, notepadIds.get(position),notepadNames.get(position));
        }
    }

    /**
     * action takes the place of mode as the callback's first argument; the remove icon passes 1.
     */
    public void onItemAction(int action, int position){
        if(listener!=null){
            listener.onSelection(action, notepadIds.get(position),notepadNames.get(position));
        }
    }


    /**
     * Same rebuild as the other grid adapters; animatedViews is left alone, so old views keep
     * wobbling until clearAnimations.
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
                    notepadNames.add(notepadName);

                    notepadIds.add(cursor.getInt(cursor.getColumnIndex("_id")));

                    notepadColors.add(cursor.getInt(cursor.getColumnIndex("notepadColor")));

                    Bitmap thumb=ImageUtil.loadIcon(notepadName);
                    thumbnails.add(thumb);



                }
                while(cursor.moveToNext());
            }
        }
    }

    public void setMode(int mode){
        this.mode=mode;
    }

    public void setListener(SelectNotepadListener listener){
        this.listener=listener;
    }

    /**
     * Stops each recorded wobble and empties the list; views built after this start wobbling again
     * and are recorded anew.
     */
    public void clearAnimations(){
        for(int i=0;i<animatedViews.size();i++){
            animatedViews.get(i).clearAnimation();
        }
        animatedViews.clear();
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
        ImageView nCoverT,nImage,removeIcon;
        TextView nTitleTV;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.select_notepad_grid_item, parent, false);


        nCoverT=(ImageView)itemView.findViewById(R.id.notepadIcon);
        nImage=(ImageView)itemView.findViewById(R.id.notepadCustomImage);
        nTitleTV = (TextView) itemView.findViewById(R.id.textAbove);
        removeIcon=(ImageView)itemView.findViewById(R.id.removeIcon);

        // Capture position and set to the TextViews

        //set text above
        nTitleTV.setText(notepadNames.get(position));

        //set notepad image
        try {
            if(thumbnails.get(position)!=null){
                nCoverT.setImageResource(AppConfig.iconMasks[notepadColors.get(position)]);
                nImage.setImageBitmap(thumbnails.get(position));
            }else{
                nCoverT.setImageResource(AppConfig.iconCovers[notepadColors.get(position)]);
                nImage.setImageResource(0);
            }
        }catch(Exception e){
            // Any exception, such as a color outside either array, falls back to the first cover.
            nCoverT.setImageResource(AppConfig.iconCovers[0]);
        }

        //set normal click

        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onItemClick(position);
            }
        });

        // the remove icon is shown in modes 0 and 1
        boolean delete=(mode==1) || (mode==0);

        // mode is read here at build time; a later setMode leaves this icon's visibility as it is.
        if(delete){
            removeIcon.setVisibility(View.VISIBLE);
            removeIcon.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onItemAction(1, position);
                }
            });
        }else {
            removeIcon.setVisibility(View.GONE);
        }

        // Because getView inflates a new view on each call, animatedViews grows by one per call
        // until clearAnimations empties it.
        startWobble(itemView);
        animatedViews.add(itemView);

        return itemView;
    }
}
