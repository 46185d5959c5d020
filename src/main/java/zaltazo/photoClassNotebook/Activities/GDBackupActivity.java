/*
 * Signs in to Google Drive, lists the local notepads in a checkable grid and uploads the checked
 * ones. onCreate opens a connecting dialog and starts sign-in from a timer. onSignedIn fills the
 * grid, and click() collects the checked ids and calls backupNotepad(0), which chains through them
 * one folder-then-upload task pair at a time. The progress dialog, the notification and the
 * disabled backup button are shared state; the end of the chain, onBackupFailed and onError each
 * reset them, while onProgress updates them from DriveSync's page callbacks.
 */
package zaltazo.photoClassNotebook.Activities;

import app.drive.DriveSignIn;
import app.drive.ErrorListener;
import app.drive.ProgressListener;
import app.drive.SignInListener;
import app.ui.grid.BackupSelectionAdapter;
import app.notify.ProgressNotifier;
import app.notebook.storage.NotepadDatabase;
import app.notebook.storage.PhotoList;
import app.util.ActionBarUtil;

import zaltazo.photoClassNotebook.R;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lists the local notepads and backs up the selected ones into their folders on Google Drive,
 * one notepad after another. It receives sign-in, error and per-page progress callbacks.
 */
public class GDBackupActivity extends AppCompatActivity implements SignInListener, ErrorListener, ProgressListener {

    private NotepadDatabase dbHelper;
    private BackupSelectionAdapter gridAdapter;
    private GridView notepadGrid;
    private DriveSignIn driveClient;
    private ProgressNotifier notificationHelper;
    private Button backupButton;

    /**
     * A snapshot of the checked ids, taken in click(). backupNotepad indexes into it, so it must
     * not change while a chain is running.
     */
    private ArrayList<Integer> selectedIds;

    /**
     * Holds the connecting dialog first; click() replaces it with the backup dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Fills the grid with the local notepads once Drive is reachable, and dismisses the
     * connecting dialog opened in onCreate.
     */
    private void loadNotepads() {
        // Runs only after sign-in succeeds. When there are no notepads, the grid shows the empty
        // view set in onContentChanged.
        gridAdapter.loadCursor(dbHelper.getAllNotepads());
        notepadGrid.setAdapter(gridAdapter);
        progressDialog.dismiss();
    }

    /**
     * Backs up selectedIds.get(index), then the next one when it succeeds. The Drive folder is
     * named after the notepad; DriveSync empties it before uploading the pages.
     */
    private void backupNotepad(final int index) {
        // Past the last id, for example index 2 with two notepads selected, the chain ends: the
        // dialog and notification close and the button works again.
        if (index >= selectedIds.size()) {
            progressDialog.cancel();
            notificationHelper.cancel();
            backupButton.setEnabled(true);
            return;
        }
        // Name and colour come from the adapter's loaded rows; only the pages are read fresh from
        // the database below.
        final int notepadId = selectedIds.get(index);
        final String notepadName = gridAdapter.getNameForId(notepadId);
        final int notepadColor = gridAdapter.getColorForId(notepadId);
        // A repeated backup gets the same folder back, so earlier uploads are replaced rather than
        // duplicated.
        Task<String> folderTask = driveClient.driveSync.getOrCreateFolder(notepadName);
        folderTask.addOnSuccessListener(new OnSuccessListener<String>() {
            @Override
            public void onSuccess(String folderId) {
                // getOrCreateFolder answers "" when the folder cannot be created.
                if (folderId.equals("")) {
                    onBackupFailed(new Exception("No folder for " + notepadName));
                    return;
                }
                // The pages are read at this moment, so pages added since the grid loaded are
                // included.
                PhotoList photoList = new PhotoList(notepadId, notepadName, notepadColor, dbHelper.getPhotos(notepadId));
                Task<Void> task = driveClient.driveSync.backup(folderId, photoList);
                task.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // The chain moves through callbacks rather than a loop. The next notepad
                        // starts only after this upload succeeds, so at most one backup talks to
                        // Drive at a time.
                        backupNotepad(index + 1);
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception exception) {
                        onBackupFailed(exception);
                    }
                });
            }
        });
        folderTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception exception) {
                onBackupFailed(exception);
            }
        });
    }

    /**
     * Ends the chain on the first failure, so later selected notepads are skipped. Re-enabling the
     * button lets the user retry the whole selection.
     */
    private void onBackupFailed(Exception exception) {
        Toast.makeText(getApplicationContext(), getString(R.string.connection_error), Toast.LENGTH_LONG).show();
        Log.e("BackupTask:", exception.toString());
        progressDialog.cancel();
        notificationHelper.cancel();
        backupButton.setEnabled(true);
    }

    @Override
    public void onProgress(final String name, final int currentNumber, final int totalNumber) {
        // DriveSync calls this from its own thread, so the dialog and notification updates are
        // posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows, for example, "Chem 3/12" for the third page of twelve.
                progressDialog.setMessage(name + " " + String.valueOf(currentNumber) + "/" + String.valueOf(totalNumber));
                notificationHelper.updateProgress(name, currentNumber, totalNumber);
            }
        });
    }

    @Override
    public void onError(String message) {
        // Re-enables the button so the user can retry after an error.
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        backupButton.setEnabled(true);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Handles the backup button. With nothing selected nothing happens.
     */
    public void click(View v) {
        // The text and icon are set on every tap, even when nothing is checked and nothing is
        // shown.
        notificationHelper.setText(R.string.notification_backup);
        notificationHelper.setIcon(R.drawable.main_icon);
        selectedIds = gridAdapter.getCheckedIds();
        if (selectedIds.size() > 0) {
            notificationHelper.show();
            // Disabled while backing up so a second tap cannot start an overlapping backup.
            backupButton.setEnabled(false);
            progressDialog = ProgressDialog.show(this, getString(R.string.google_drive_backup), "");
            progressDialog.setMessage(getString(R.string.starting));
            // Registered just before the chain starts, so progress from every notepad in this run
            // reaches onProgress.
            driveClient.driveSync.setProgressListener(this);
            backupNotepad(0);
        }
    }

    @Override
    public void onSignedIn() {
        Log.e("GDBackupActivity", "API client connected.");
        // The grid is filled only from here, so until sign-in completes no notepads are listed and
        // the connecting dialog stays up.
        loadNotepads();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 carries the Drive sign-in result.
        switch (requestCode) {
            case 1:
                // Passes the returned intent to DriveSignIn, whose listeners were set to this
                // activity in onCreate.
                driveClient.handleSignInResult(data);
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onContentChanged() {
        super.onContentChanged();
        // setContentView triggers this callback, so the grid gets its empty view before any
        // adapter is set.
        View emptyView = findViewById(R.id.empty);
        GridView gridListView = findViewById(R.id.notepadListView);
        gridListView.setEmptyView(emptyView);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gd_backup_activity);
        dbHelper = new NotepadDatabase(this);
        notificationHelper = new ProgressNotifier(this);
        notepadGrid = findViewById(R.id.notepadListView);
        backupButton = findViewById(R.id.backupButton);
        gridAdapter = new BackupSelectionAdapter(this);
        driveClient = new DriveSignIn(this);
        // Set before sign-in is scheduled, so no sign-in or error callback can arrive before its
        // listener exists.
        driveClient.setListeners(this, this);
        // Shown before sign-in starts; loadNotepads or the error handler dismisses it.
        progressDialog = ProgressDialog.show(this, getString(R.string.google_drive), getString(R.string.connecting));
        Timer waitTimer = new Timer();
        waitTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread 500 ms after onCreate, once the connecting dialog
                // is already showing.
                driveClient.startSignIn();
            }
        }, 500);
        ActionBar ab = getSupportActionBar();
        ActionBarUtil.enableShowHideAnimation(ab);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so no menu selection reaches the superclass.
        return true;
    }
}
