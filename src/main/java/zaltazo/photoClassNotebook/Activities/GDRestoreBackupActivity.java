/*
 * Restores notebook backups from Google Drive into the local notepad database. On creation a
 * connecting dialog is shown and sign-in starts 500 ms later. onSignedIn lists the notepad folders
 * on Drive and their file counts into three index-aligned lists that feed the grid. The restore
 * button turns the checked folder names into local notepads, looks up their ids and starts
 * driveSync.restore with this activity as restore listener. That listener then receives progress,
 * notepad colours and each restored page, and writes them into the database. One progress dialog
 * field is shared by the loading, restoring and error paths, and each of them closes it when it
 * ends.
 */
package zaltazo.photoClassNotebook.Activities;

import app.drive.DriveSignIn;
import app.drive.ErrorListener;
import app.drive.RestoreListener;
import app.drive.SignInListener;
import app.ui.grid.RestoreBackupAdapter;
import app.notify.ProgressNotifier;
import app.notebook.storage.NotepadDatabase;
import app.util.ActionBarUtil;

import zaltazo.photoClassNotebook.R;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class GDRestoreBackupActivity extends AppCompatActivity implements SignInListener, ErrorListener, RestoreListener {

    private NotepadDatabase dbHelper;
    private RestoreBackupAdapter gridAdapter;
    private GridView notepadGrid;
    private DriveSignIn driveClient;
    private ProgressNotifier notificationHelper;
    private Button restoreButton;
    /**
     * Three lists filled side by side, so index i of each describes the same Drive folder;
     * loadDriveFiles clears all three before every listing.
     */
    private ArrayList<String> driveFileIds = new ArrayList<>();
    private ArrayList<String> driveFileNames = new ArrayList<>();
    private ArrayList<Integer> driveFileCounts = new ArrayList<>();

    /**
     * Set on each restore click from the grid's checked items; after convertNames the names are
     * the local notepad names, and selectedNotepadIds lines up with them by index.
     */
    private ArrayList<String> selectedFileIds;
    private ArrayList<String> selectedFileNames;
    private ArrayList<Integer> selectedNotepadIds;

    /**
     * Shared by the connecting, loading and restoring phases: created in onCreate, replaced in
     * click, and dismissed or cancelled by the callback that ends the phase.
     */
    private ProgressDialog progressDialog;

    /**
     * Creates one local notepad per name and overwrites each entry in place with the name
     * addNotepad returns, so the caller's list is changed and the same list is returned; an empty
     * list creates no notepads.
     */
    private ArrayList<String> convertNames(ArrayList<String> fileNames) {
        for (int i = 0; i < fileNames.size(); i++) {
            String newFileName = dbHelper.addNotepad(fileNames.get(i));
            fileNames.set(i, newFileName);
        }
        return fileNames;
    }

    /**
     * Lists the notepad folders on Drive, then counts the files in each, and only when both tasks
     * succeed hands the three lists to the grid adapter. Does nothing when driveSync is null.
     */
    private void loadDriveFiles() {
        driveFileIds.clear();
        driveFileNames.clear();
        driveFileCounts.clear();
        if (driveClient.driveSync != null) {
            Task<FileList> task = driveClient.driveSync.listNotepadFolders();
            task.addOnSuccessListener(new OnSuccessListener<FileList>() {
                @Override
                public void onSuccess(FileList result) {
                    // Ids and names are appended in listing order, so the counts computed from the
                    // same FileList line up with them by index.
                    for (File file : result.getFiles()) {
                        driveFileIds.add(file.getId());
                        driveFileNames.add(file.getName());
                    }
                    Task<ArrayList<Integer>> resultCount = driveClient.driveSync.countFilesPerFolder(result);
                    resultCount.addOnSuccessListener(new OnSuccessListener<ArrayList<Integer>>() {
                        @Override
                        public void onSuccess(ArrayList<Integer> counts) {
                            for (int i = 0; i < counts.size(); i++) {
                                driveFileCounts.add(counts.get(i));
                            }
                            // The adapter is attached only here, so the grid shows its empty view
                            // until the counts have arrived.
                            gridAdapter.addBackups(driveFileIds, driveFileNames, driveFileCounts);
                            notepadGrid.setAdapter(gridAdapter);
                            // The two failure callbacks also dismiss the dialog, so the connecting
                            // dialog closes however the listing ends.
                            progressDialog.dismiss();
                        }
                    });
                    resultCount.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            Log.e("GDRestoreBackupActivity", exception.toString());
                            progressDialog.dismiss();
                        }
                    });
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    Log.e("GDRestoreBackupActivity", exception.toString());
                    progressDialog.dismiss();
                }
            });
        }
    }

    /**
     * Keeps list order, so selectedNotepadIds.get(i) is the local notepad id for
     * selectedFileIds.get(i).
     */
    private ArrayList<Integer> toIdList(ArrayList<String> folderNames) {
        ArrayList<Integer> result = new ArrayList<Integer>();
        for (int i = 0; i < folderNames.size(); i++) {
            result.add(dbHelper.getNotepadId(folderNames.get(i)));
        }
        return result;
    }

    @Override
    public void onFileProgress(final String name, final int currentNumber, final int totalNumber) {
        // Posted to the UI thread because it updates the dialog and the notification; e.g. name
        // "Math", 3 and 10 show "Math 3/10".
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(name + " " + String.valueOf(currentNumber) + "/" + String.valueOf(totalNumber));
                notificationHelper.updateProgress(name, currentNumber, totalNumber);
            }
        });
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        // Re-enabled so another restore can be tried after an error.
        restoreButton.setEnabled(true);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Handles the restore button. With nothing selected nothing happens. Names are
     * converted to local notepads before ids are looked up, so looking up the new names finds the
     * notepads just created.
     */
    public void click(View v) {
        notificationHelper.setText(R.string.notification_restore);
        notificationHelper.setIcon(R.drawable.main_icon);
        selectedFileIds = gridAdapter.getCheckedFolderIds();
        selectedFileNames = gridAdapter.getCheckedNames();
        final Context context = this.getApplicationContext();
        // Nothing is restored with an empty selection, though the notification text and icon above
        // are set in either case.
        if (selectedFileIds.size() > 0) {
            notificationHelper.show();
            // Stays disabled for the whole restore; the success, failure and onError paths turn it
            // back on.
            restoreButton.setEnabled(false);
            selectedFileNames = convertNames(selectedFileNames);
            selectedNotepadIds = toIdList(selectedFileNames);
            progressDialog = ProgressDialog.show(this, getString(R.string.google_drive_restore), "");
            progressDialog.setMessage(getString(R.string.starting));
            // Registered before restore starts so progress, colour and page callbacks reach this
            // activity from the first file.
            driveClient.driveSync.setRestoreListener(this);
            Task<Void> task = driveClient.driveSync.restore(selectedFileIds, selectedFileNames, selectedNotepadIds);
            task.addOnSuccessListener(new OnSuccessListener<Void>() {
                @Override
                public void onSuccess(Void result) {
                    progressDialog.cancel();
                    notificationHelper.cancel();
                    restoreButton.setEnabled(true);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception exception) {
                    Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                    Log.e("RestoreTask:", exception.toString());
                    progressDialog.cancel();
                    notificationHelper.cancel();
                    restoreButton.setEnabled(true);
                }
            });
        }
    }

    @Override
    public void onSignedIn() {
        // The API client is connected; load the backups stored on Drive.
        Log.e("GDRestoreBackupActivity", "API client connected.");
        loadDriveFiles();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 is handled here, passed to the Drive client's handleSignInResult;
        // the superclass still receives every result.
        switch (requestCode) {
            case 1:
                driveClient.handleSignInResult(data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onContentChanged() {
        // Runs after setContentView, so the grid shows the empty view while it has no adapter or
        // no items.
        super.onContentChanged();
        View emptyView = findViewById(R.id.empty);
        GridView gridListView = findViewById(R.id.notepadListView);
        gridListView.setEmptyView(emptyView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gd_restore_backup_activity);
        dbHelper = new NotepadDatabase(this);
        notificationHelper = new ProgressNotifier(this);
        notepadGrid = findViewById(R.id.notepadListView);
        restoreButton = findViewById(R.id.restoreButton);
        gridAdapter = new RestoreBackupAdapter(this);
        driveClient = new DriveSignIn(this);
        driveClient.setListeners(this, this);
        // The dialog is shown first, and sign-in is started 500 ms later from a Timer thread;
        // onSignedIn then continues with loadDriveFiles.
        progressDialog = ProgressDialog.show(this, getString(R.string.google_drive), getString(R.string.connecting));
        Timer waitTimer = new Timer();
        waitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                driveClient.startSignIn();
            }
        }, 500);
        ActionBar ab = getSupportActionBar();
        ActionBarUtil.enableShowHideAnimation(ab);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.restore_backup_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Both checks always run, and every item is reported as handled by returning true.
        if (id == R.id.backup) {
            Intent nextPage = new Intent(this.getApplicationContext(), GDBackupActivity.class);
            startActivity(nextPage);
        }
        if (id == android.R.id.home) {
            finish();
        }
        return true;
    }

    @Override
    public void onNotepadColor(int notepadId, String newColor) {
        // Called during a restore; writes the colour straight into the local notepad with the
        // given id.
        dbHelper.updateNotepadColorText(notepadId, newColor);
    }

    @Override
    public void onPageRestored(int notepadId, String orderId, String photoDate, String photoPath, String drawPath, String notes) {
        // Each restored page becomes one photo row in the target notepad, stored with its draw
        // path and notes.
        dbHelper.addPhotoWithDraw(notepadId, orderId, photoDate, photoPath, drawPath, notes);
    }
}
