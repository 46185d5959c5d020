package zaltazo.photoClassNotebook.Activities;

import notebook.core.db.Notepad;
import app.notebook.storage.NotepadDatabase;
import notebook.core.dialogs.ShareOptionsDialog;
import notebook.core.utils.ActionBarUtils;

import zaltazo.photoClassNotebook.R;
import zaltazo.photoClassNotebook.Share.SharePhotoAdapter;
import zaltazo.photoClassNotebook.Share.ShareSelectionListener;
import zaltazo.photoClassNotebook.Share.ShareWorker;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

/**
 * Shows the photos of one notepad for selection. It also handles the share dialog's choice itself.
 */
public class ShareActivity extends AppCompatActivity implements ShareSelectionListener, ShareOptionsDialog.Listener {


    SharePhotoAdapter adapter;

    GridView photoGrid;
    int notepadId;
    int page;
    String notepadFolder;

    // db
    NotepadDatabase database;
    Notepad notepad;
    ShareOptionsDialog shareDialog;
    ShareWorker shareWorker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_photo_activity);

        photoGrid = (GridView)findViewById(R.id.sharePhotoList);

        // Both extras default to 0. page is 1-based, and 0 means every photo starts selected.
        notepadId = getIntent().getIntExtra("notepadId", 0);
        page = getIntent().getIntExtra("page", 0);
        notepadFolder = getIntent().getStringExtra("notepadFolder");

        database  =  new NotepadDatabase(this);

        Cursor list = database.getNotepadPages(notepadId);
        int color = database.getNotepadColor(notepadId);
        notepad = new Notepad(notepadId, notepadFolder, color, list);
        adapter = new SharePhotoAdapter(this, notepad);
        photoGrid.setAdapter(adapter);

        getSupportActionBar().s(true);
        adapter.setSelectionListener(this);

        shareDialog = new ShareOptionsDialog(this);
        shareDialog.setListener(this);
        shareDialog.setTitle(getString(R.string.share));

        shareWorker = new ShareWorker(this, notepadId, notepadFolder, color);
        ActionBarUtils.setup(this.getSupportActionBar());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.share:
                shareDialog.show();
                return true;

            case R.id.gridList:
                // Toggles between 2 columns and 1. Any count other than 2 switches to 2. The icon
                // shows the layout the next tap will give.
                if (photoGrid.getNumColumns()==2) {
                    item.setIcon(R.drawable.ic_action_view_as_grid);
                    photoGrid.setNumColumns(1);
                } else {
                    item.setIcon(R.drawable.ic_action_view_as_list);
                    photoGrid.setNumColumns(2);
                }
                return true;
            case R.id.selectAll:
                adapter.setAllSelected(true);
                return true;
            case R.id.selectNone:
                adapter.setAllSelected(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Runs after onCreate so the grid has its adapter before the starting selection is applied.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        adapter.notifyDataSetChanged();

        photoGrid.requestFocusFromTouch();
        // page 3 becomes position 2. page 0 gives -1 here, and the line below then selects every
        // photo.
        photoGrid.setSelection(page-1);
        adapter.setSelected(page-1, true);

        if (page==0) adapter.setAllSelected(true);
    }
    
    @Override
    public void onCancel() {    }

    /**
     * Reads the selection when the option is picked. The Notepad is built from a fresh page cursor
     * and limited to the selected page numbers. The codes 0/1/2 match the options in
     * SelectNotepadActivity.share.
     */
    @Override
    public void onSelected(int opportunity) {
        // get selected items
        ArrayList<String> imagesSelectedPathes = adapter.getSelectedPaths();
        ArrayList<String> imagesSelectedDescriptions = adapter.getSelectedDescriptions();
        ArrayList<String> imagesSelectedDates = adapter.getSelectedDates();
        ArrayList<String> formNames = adapter.getSelectedFormNames();
        ArrayList<Integer> pageNumbers =  adapter.getSelectedPageNumbers();
        ArrayList<String> selectedFiles = new ArrayList<String>();
        // All paths come first, then all descriptions. For two photos the list is p1, p2, d1, d2.
        selectedFiles.addAll(imagesSelectedPathes);
        selectedFiles.addAll(imagesSelectedDescriptions);

        Cursor list = database.getNotepadPages(notepadId);
        int color = database.getNotepadColor(notepadId);
        Notepad notepad = new Notepad(notepadId, notepadFolder, color, list);

        notepad.setPageNumbers(pageNumbers);

        switch (opportunity) {
            case 2: { shareWorker.shareNotepad(notepad, selectedFiles);

                break;}
            case 1: { shareWorker.shareWithDetails(imagesSelectedPathes, imagesSelectedDescriptions, imagesSelectedDates, formNames);
                break;}
            case 0: { shareWorker.shareFiles(imagesSelectedPathes, imagesSelectedDescriptions);
                break;}
        }
    }

    @Override
    public void onSelectionChanged(int count) {
        // count is both the plural quantity and the format argument. For 3, the "other" form is
        // picked and 3 is inserted.
        String plurals = getResources().getQuantityString(R.plurals.shareSelected, count, count);
        getSupportActionBar().y(plurals);
    }
}
