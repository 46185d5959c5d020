/*
 * Shows the notepads the database returns in a grid and sends a tapped notepad to delete, share or
 * edit, depending on a mode read from the launching intent. onCreate builds the database, adapter
 * and grid. loadNotepads re-queries the notepads on create and on each resume, and passes this
 * activity to the adapter as its listener. The adapter reports taps through onSelection, which
 * acts at once for modes 1 to 3, or in mode 0 asks through a menu dialog first. Delete asks for
 * confirmation and then reloads the grid, edit hands off to AddRenameNotepadActivity and closes
 * this one, and share opens an export format dialog.
 */
package zaltazo.photoClassNotebook.Activities;

import app.notebook.storage.PhotoList;
import app.notebook.storage.NotepadDatabase;
import app.notebook.dialogs.NotebookMenuDialog;
import app.notebook.dialogs.ExportMenuDialog;
import app.ui.grid.SelectNotepadListener;
import app.ui.grid.SelectNotepadAdapter;
import app.util.ImageUtil;
import notebook.core.tasks.NotepadCleanupTask;
import app.notebook.util.ContentHelper;

import zaltazo.photoClassNotebook.R;
import zaltazo.photoClassNotebook.Share.ShareExporter;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * Activity with grid of notepads. The activity starts with different modes, from this depends its actions
 */

public class SelectNotepadActivity extends AppCompatActivity implements SelectNotepadListener {

    private GridView notepadsGrid;
    private NotepadDatabase database;
    private SelectNotepadAdapter adapter;

    public int mode = 0;

    ContentHelper contentHelper;


    /**
     * Dispatches on the mode the adapter passes in, which shadows the field: 1 removes, 2 shares,
     * 3 edits, 0 opens a menu dialog first, and any other value is ignored. The dialog numbers its
     * choices differently from these modes: its 0 edits, 1 shares and 2 removes.
     */
    @Override
    public void onSelection(int mode, int id, String notepadFolder) {
        switch (mode) {

            case 1: {
                remove(id, notepadFolder);
                break;
            }
            case 2: {
                share(id, notepadFolder);
                break;
            }
            case 3: {
                edit(id, notepadFolder);
                break;
            }
        }


        if (mode==0) {
            NotebookMenuDialog menuDialog = new NotebookMenuDialog(this);
            menuDialog.setListener(new NotebookMenuDialog.MenuListener() {
                @Override
                public void onCancel() {
                    // Cancelling the menu leaves the whole activity, not just the dialog, with no
                    // exit animation.
                    onBackPressed();
                    SelectNotepadActivity.this.overridePendingTransition(0, 0);
                }

                @Override
                public void onChoice(int mode) {

                    switch (mode) {
                        case 0: {
                            edit(id, notepadFolder);
                            break;
                        }
                        case 1: {
                            share(id, notepadFolder);
                            break;
                        }
                        case 2: {
                            remove(id, notepadFolder);
                            break;
                        }
                    }
                }
            });
            menuDialog.show();
        }
    }

    /**
     * Deletes only after the user confirms. The database row goes first, then the notepad's image
     * folder, then a background cleanup task for the id, and last the grid reloads in the field's
     * mode so the removed cell disappears. The No button shares this listener but fails the
     * positive check, so it only closes the dialog.
     */
    private void remove(final int id, final String notepadFolder) {
        final SelectNotepadActivity activity = this;

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    database.deleteNotepad(id);
                    ImageUtil.deleteDirectory(activity, ImageUtil.notebookDir(notepadFolder));
                    new NotepadCleanupTask(activity, id).execute();

                    loadNotepads(mode);
                }
            }
        };

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(R.string.are_you_sure_delete_this_notepad_all_photos);
        alert.setPositiveButton(R.string.yes, dialogClickListener);
        alert.setNegativeButton(R.string.no, dialogClickListener);
        alert.show();
    }

    /**
     * Opens the add/rename screen in mode 200 with the notepad's id, folder and current color. It
     * then finishes, so going back from that screen does not return to this grid.
     */
    private void edit(int id, String notepadFolder) {
        Intent myIntent  = new Intent(getBaseContext(), AddRenameNotepadActivity.class);
        myIntent.putExtra("notepadId", id);
        myIntent.putExtra("notepadFolder", notepadFolder);
        myIntent.putExtra("notepadColor", database.getNotepadColor(id));
        myIntent.putExtra("mode", 200);
        startActivity(myIntent);
        finish();
    }

    /**
     * Suppresses the exit animation whenever back leaves this activity, including through the
     * close button and the menu's cancel.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(0,0);
    }

    /**
     * Queries the database again on every call and reattaches the adapter. The listener is set
     * each time so grid actions keep reaching onSelection.
     */
    private void loadNotepads(int mode) {
        Cursor list = database.getAllNotepads();

        adapter.setMode(mode);
        adapter.clearAnimations();
        adapter.loadCursor(list);
        adapter.setListener(this);
        notepadsGrid.setAdapter(adapter);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_notepad_activity);

        database = new NotepadDatabase(this);
        notepadsGrid = findViewById(R.id.notepadsGrid);
        adapter = new SelectNotepadAdapter(this);

        FloatingActionButton closeBtn = findViewById(R.id.menuRemove);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // A missing extra gives mode 0, the menu that asks first.
        mode = getIntent().getIntExtra("mode", 0);
        loadNotepads(mode);

        contentHelper = new ContentHelper(this);
        contentHelper.init();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) { 
       return true;
    }

    /**
     * Re-queries each time the activity returns to the foreground so changed rows show up; on
     * first start this runs right after onCreate's own load.
     */
    @Override
    protected void onResume() {
        super.onResume();
        loadNotepads(mode);
    }


    /**
     * Reads the notepad's photos once, before the dialog opens, and derives every path, date and
     * text list from them; whichever format is picked uses those snapshots. Image and PDF export
     * take the photo and drawing lists separately, while the zip gets the PhotoList plus the list
     * from getAllPaths.
     */
    public void share(final int notepadId, final String notepadFolder) {
        Cursor list = database.getPhotos(notepadId);
        PhotoList notepad = new PhotoList(notepadId, notepadFolder, database.getNotepadColor(notepadId), list);
        int colorId = database.getNotepadColor(notepadId);
        ShareExporter shareWorker = new ShareExporter(this, notepadId, notepadFolder, colorId);
        ArrayList<String> allPaths = notepad.getAllPaths();
        ArrayList<String> photoPaths = notepad.getPhotoPaths();
        ArrayList<String> drawPaths = notepad.getDrawPaths();
        ArrayList<String> dates = notepad.getFormattedDates();
        ArrayList<String> texts = notepad.getDecodedTexts();

        final ExportMenuDialog exportMenu = new ExportMenuDialog(this);
        exportMenu.setListener(new ExportMenuDialog.ExportFormatListener() {
            @Override
            public void onChoice(int choice) {
                switch (choice) {
                    case 0: { shareWorker.shareImages(photoPaths, drawPaths);
                        break;  }
                    case 1: { shareWorker.sharePdf(photoPaths, drawPaths, dates, texts);
                        break;  }
                    case 2: { shareWorker.zipAndShare(notepad, allPaths);
                        break;  }
                }
            }
            // Dismissing the format menu does nothing further.
            @Override public void onCancel() {   }
        });
        exportMenu.show();
    }





}
