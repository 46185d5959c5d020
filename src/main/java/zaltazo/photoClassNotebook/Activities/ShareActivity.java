/*
 * Shows one notepad's photos in a selectable grid and exports the checked ones as images, a PDF or
 * a zip. onCreate reads the notepad id, folder and starting page from the intent, builds a
 * PhotoList from the database and gives it to the selection adapter. It then prepares the export
 * dialog and the exporter. onPostCreate checks the starting page, or every item when no page was
 * given, and the adapter reports count changes to the action bar title. Picking a format in the
 * dialog runs onChoice on the current selection.
 */
package zaltazo.photoClassNotebook.Activities;

import app.notebook.storage.PhotoList;
import app.notebook.storage.NotepadDatabase;
import app.notebook.dialogs.ExportMenuDialog;
import app.util.ActionBarUtil;

import zaltazo.photoClassNotebook.R;
import zaltazo.photoClassNotebook.Share.ShareSelectionAdapter;
import zaltazo.photoClassNotebook.Share.SelectionListener;
import zaltazo.photoClassNotebook.Share.ShareExporter;

import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class ShareActivity extends AppCompatActivity implements SelectionListener, ExportMenuDialog.ExportFormatListener {


    ShareSelectionAdapter adapter;

    GridView photoGrid;
    int notepadId;
    /**
     * One-based position of the page to pre-check; 0 means select everything.
     */
    int page;
    String notepadFolder;

    // db
    NotepadDatabase database;
    PhotoList notepad;
    ExportMenuDialog shareDialog;
    ShareExporter shareWorker;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.share_photo_activity);

        photoGrid = (GridView)findViewById(R.id.sharePhotoList);

        notepadId = getIntent().getIntExtra("notepadId", 0);
        page = getIntent().getIntExtra("page", 0);
        notepadFolder = getIntent().getStringExtra("notepadFolder");

        database  =  new NotepadDatabase(this);

        Cursor list = database.getPhotos(notepadId);
        int color = database.getNotepadColor(notepadId);
        notepad = new PhotoList(notepadId, notepadFolder, color, list);
        adapter = new ShareSelectionAdapter(this, notepad);
        photoGrid.setAdapter(adapter);

        getSupportActionBar().setShowHideAnimationEnabled(true);
        adapter.setSelectionListener(this);

        shareDialog = new ExportMenuDialog(this);
        // This activity is its own export listener, so the dialog's picks arrive in onChoice and
        // onCancel.
        shareDialog.setListener(this);
        shareDialog.setTitle(getString(R.string.share));

        shareWorker = new ShareExporter(this, notepadId, notepadFolder, color);
        ActionBarUtil.enableShowHideAnimation(this.getSupportActionBar());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.share_activity_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.share:
                shareDialog.show();
                return true;

            // Toggles between two columns and one, and the new icon shows the layout the next tap
            // will give. Any count other than 2 switches to 2.
            case R.id.gridList:
                if (photoGrid.getNumColumns()==2) {
                    item.setIcon(R.drawable.ic_action_view_as_grid);
                    photoGrid.setNumColumns(1);
                } else {
                    item.setIcon(R.drawable.ic_action_view_as_list);
                    photoGrid.setNumColumns(2);
                }
                return true;
            case R.id.selectAll:
                adapter.setAllChecked(true);
                return true;
            case R.id.selectNone:
                adapter.setAllChecked(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        adapter.notifyDataSetChanged();

        photoGrid.requestFocusFromTouch();
        // Page 3, for example, scrolls to and checks grid item 2. With page 0 the index is -1, and
        // the line after checks every item instead.
        photoGrid.setSelection(page-1);
        adapter.setItemChecked(page-1, true);

        if (page==0) adapter.setAllChecked(true);
    }
    
    /**
     * Closing the format dialog keeps the selection and does nothing.
     */
    @Override
    public void onCancel() {    }

    /**
     * Reads the selection when the option is picked. The PhotoList is built from a fresh page
     * cursor and limited to the selected entry ids. The codes 0/1/2 match the options in
     * SelectNotepadActivity.share.
     */
    @Override
    public void onChoice(int choice) {
        // get selected items
        ArrayList<String> photoPaths = adapter.getCheckedPhotoPaths();
        ArrayList<String> drawPaths = adapter.getCheckedDrawPaths();
        ArrayList<String> dates = adapter.getCheckedDates();
        ArrayList<String> texts = adapter.getCheckedTexts();
        ArrayList<Integer> entryIds =  adapter.getCheckedIds();
        ArrayList<String> selectedFiles = new ArrayList<String>();
        // All photo paths come first, then all drawing paths. For two pages the list is p1, p2, d1,
        // d2.
        selectedFiles.addAll(photoPaths);
        selectedFiles.addAll(drawPaths);

        Cursor list = database.getPhotos(notepadId);
        int color = database.getNotepadColor(notepadId);
        PhotoList notepad = new PhotoList(notepadId, notepadFolder, color, list);

        notepad.keepEntries(entryIds);

        switch (choice) {
            // Zip export gets the filtered PhotoList with the combined file list. PDF and image
            // export use only the checked lists and ignore the rebuilt PhotoList.
            case 2: { shareWorker.zipAndShare(notepad, selectedFiles);

                break;}
            case 1: { shareWorker.sharePdf(photoPaths, drawPaths, dates, texts);
                break;}
            case 0: { shareWorker.shareImages(photoPaths, drawPaths);
                break;}
        }
    }

    @Override
    public void onCountChanged(int count) {
        // The count both picks the plural form and fills in the number, so 3 selects the form for
        // three and shows 3.
        String plurals = getResources().getQuantityString(R.plurals.shareSelected, count, count);
        getSupportActionBar().setTitle(plurals);
    }
}
