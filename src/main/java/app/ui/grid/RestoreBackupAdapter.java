package app.ui.grid;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List of backups, each with a checkbox, for choosing what to restore. names, pageCounts,
 * folderIds and checkedStates are parallel by index.
 */
public class RestoreBackupAdapter extends BaseAdapter {

    // Declare Variables

    private LayoutInflater inflater;

    private final ArrayList<String> names;
    private final ArrayList<Integer> pageCounts;
    private final ArrayList<String> folderIds;
    private final ArrayList<Boolean> checkedStates;

    private final Context context;

    public RestoreBackupAdapter(Context context
    ) {
        names= new ArrayList<String>();
        pageCounts= new ArrayList<Integer>();
        folderIds= new ArrayList<String>();
        checkedStates=new ArrayList<Boolean>();
        this.context = context;
    }

    /**
     * Drive folder ids of the checked entries, in list order. The list is empty when none are
     * checked.
     */
    public ArrayList<String> getCheckedFolderIds(){
        ArrayList<String> retval=new ArrayList<>();
        for(int i=0;i<checkedStates.size();i++){
            if(checkedStates.get(i)){
                retval.add(folderIds.get(i));
            }
        }
        return retval;
    }

    /**
     * Same selection as getCheckedFolderIds, returning names instead, in the same order.
     */
    public ArrayList<String> getCheckedNames(){
        ArrayList<String> retval=new ArrayList<>();
        for(int i=0;i<checkedStates.size();i++){
            if(checkedStates.get(i)){
                retval.add(names.get(i));
            }
        }
        return retval;
    }

    /**
     * folderIdList and nameList must be at least as long as pageCountList, since all three are read
     * at the same index. Entries with a page count of zero or less are dropped. Entries are
     * appended, never replaced.
     */
    public void addBackups(ArrayList<String> folderIdList, ArrayList<String> nameList, ArrayList<Integer> pageCountList) {
        for(int i=0;i<pageCountList.size();i++){
            if(pageCountList.get(i)>0){
                this.pageCounts.add(pageCountList.get(i));
                this.names.add(nameList.get(i));
                this.folderIds.add(folderIdList.get(i));
            }
        }
        for(int i=0;i<folderIds.size();i++){
            this.checkedStates.add(false);
        }
    }

    @Override
    public int getCount() {
        return names.size();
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
        TextView nTitleTV, nPagesTV;
        final CheckBox nBox;

        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View itemView = inflater.inflate(R.layout.notepad_restore_backup_grid_item, parent, false);


        nBox=(CheckBox)itemView.findViewById(R.id.toRestore);
        nTitleTV = (TextView) itemView.findViewById(R.id.textAbove);
        nPagesTV = (TextView) itemView.findViewById(R.id.numPhotos);


        // Capture position and set to the TextViews

        try{
            // If the lookup fails, the checkbox keeps its layout default.
            nBox.setChecked(checkedStates.get(position));
        }catch(Exception e){

        }

        //set text above
        nTitleTV.setText(names.get(position));

        nPagesTV.setText(context.getString(R.string.number_of_pages)+pageCounts.get(position).toString());

        //set the checkbox listener
        nBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // The checkbox has already toggled itself. This stores its new state for
                // getCheckedNames and getCheckedFolderIds.
                checkedStates.set(position,nBox.isChecked());
            }
        });

        //set the whole item on click listener
        itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // A click on the row flips the checkbox by hand and then stores the result.
                nBox.setChecked(!nBox.isChecked());
                checkedStates.set(position,nBox.isChecked());
            }
        });

        return itemView;
    }
}
