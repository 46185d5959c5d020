/*
 * Home screen that lists every notepad from NotepadDatabase in a grid. The list is reloaded on
 * create and on each resume, so changes made in other activities show up. Taps on grid items and
 * floating buttons open a notepad, the add screen, or SelectNotepadActivity with a mode number.
 * The options menu opens Drive backup and restore, toggles vibration, starts the subscription
 * purchase and picks a file to pass to ImportZipActivity. AdsManager is created in onCreate, sees
 * activity results first and has its billing disposed in onDestroy.
 */
package zaltazo.photoClassNotebook.Activities;

import app.ads.AdsManager;
import config.AppConfig;
import app.ui.grid.NotepadGridAdapter;
import app.ui.grid.NotepadGridListener;
import app.notebook.storage.NotepadDatabase;

import zaltazo.photoClassNotebook.FloatButtonMenu.FloatButtonClickListener;
import zaltazo.photoClassNotebook.FloatButtonMenu.FloatButtonMenu;
import zaltazo.photoClassNotebook.R;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obsez.android.lib.filechooser.ChooserDialog;

import java.io.File;

public class MainActivity extends AppCompatActivity implements FloatButtonClickListener,
        NotepadGridListener {

    private GridView notepadGrid;
    private NotepadDatabase dbHelper;
    private NotepadGridAdapter notepadAdapter;

    AdsManager adsManager;

    /**
     * Returns true below Android M and also when context or permissions is null; otherwise true
     * only if every listed permission is granted.
     */
    private static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void requestPermissions() {
        String[] PERMISSIONS = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        // Asks for all three at once with request code 1, and only when at least one is missing.
        if (!hasPermissions(this, PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1);
        }
    }

    private void loadNotepads() {
        // Also called from onResume; each call gives the adapter a fresh cursor and binds the grid
        // again.
        Cursor notepadCursor = dbHelper.getAllNotepads();
        notepadAdapter.loadCursor(notepadCursor);
        notepadAdapter.setListener(this);
        notepadGrid.setAdapter(notepadAdapter);
    }

    @Override
    public void onNotepadClick(int notepadId, String notepadFolder) {
        if (notepadId == -1000) {//new addNotepad button
            Intent nextPage = new Intent(getApplicationContext(), AddRenameNotepadActivity.class);
            nextPage.putExtra("mode", 100);
            startActivity(nextPage);
        } else {
            Intent nextPage = new Intent(this, NotepadViewActivity.class);
            // SINGLE_TOP reuses a NotepadViewActivity already at the top of the stack instead of
            // creating another.
            nextPage.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            nextPage.putExtra("notepadId", notepadId);
            nextPage.putExtra("notepadFolder", notepadFolder);
            nextPage.putExtra("notepadColor", dbHelper.getNotepadColor(notepadId));
            startActivity(nextPage);
        }
    }

    public void openSelectNotepad(int mode) {
        Intent nextPage = new Intent(getApplicationContext(), SelectNotepadActivity.class);
        nextPage.putExtra("mode", mode);
        startActivity(nextPage);
        // Passing 0, 0 turns off the transition animation.
        overridePendingTransition(0,0);
    }

    @Override
    public void onNotepadLongClick() {
        openSelectNotepad(0);
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // The ads manager sees the result first; only results it does not handle reach the
        // superclass.
        if (!adsManager.handleActivityResult(requestCode,resultCode,data)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        notepadGrid = (GridView) findViewById(R.id.notepadsGrid);
        dbHelper = new NotepadDatabase(this);
        notepadAdapter = new NotepadGridAdapter(this);

        FloatButtonMenu fabMenu = (FloatButtonMenu) findViewById(R.id.floatButtonMenu);
        fabMenu.setFloatButtonsOnClickListener(this);
        loadNotepads();

        requestPermissions();

        adsManager = new AdsManager(this);

        // Loads the stored vibration setting into AppConfig.vibration, which onCreateOptionsMenu
        // reads for the check mark.
        AppConfig.loadVibration(MainActivity.this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.main_menu, menu);
        MenuItem vibration = menu.findItem(R.id.vibration);
        vibration.setChecked(AppConfig.vibration);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        if (adsManager !=null){
            adsManager.disposeBilling();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.backup) {
            Intent nextPage = new Intent(this.getApplicationContext(), GDBackupActivity.class);
            startActivity(nextPage);
        }
        if (id == R.id.restoreBackup) {
            Intent nextPage = new Intent(this.getApplicationContext(), GDRestoreBackupActivity.class);
            startActivity(nextPage);
        }
        if (id == R.id.removeAds) {
            adsManager.purchaseSubscription();
        }
        if (id == R.id.vibration) {
            // Flips the check state and saves it; the menu item holds the current value between
            // clicks.
            boolean vibValue = !item.isChecked();
            item.setChecked(vibValue);
            AppConfig.saveVibration(this, vibValue);
        }
        // The chosen path goes to ImportZipActivity as the "filePath" extra, which that activity
        // uses without copying.
        if (id == R.id.importFromFile) {
            String pickedDir = Environment.getExternalStorageDirectory().toString();
            ChooserDialog chooser = new ChooserDialog();
            chooser.with(this);
            chooser.withFilter(false, false, "class");
            chooser.withStartFile(pickedDir);
            chooser.withRowLayoutView(R.layout.file_dialog_item);
            chooser.withResources(R.string.choose_file, R.string.title_choose, R.string.dialog_cancel);
            chooser.withChosenListener(new ChooserDialog.Result() {
                @Override
                public void onChoosePath(String path, File pathFile) {
                    Intent nextPage = new Intent(getApplicationContext(), ImportZipActivity.class);
                    nextPage.putExtra("filePath", path);
                    startActivity(nextPage);
                }
            });
            chooser.build();
            chooser.show();
        }
        // True is returned for every item, including ids not handled above.
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadNotepads();
    }

    @Override
    public void onFloatButtonClick(int currentButtonId) {
        // Rename, remove and share each open SelectNotepadActivity with modes 3, 1 and 2; a long
        // press on a notepad uses mode 0.
        if (currentButtonId == R.id.addNotepad) {
            Intent nextPage = new Intent(getApplicationContext(), AddRenameNotepadActivity.class);
            nextPage.putExtra("mode", 100);
            startActivity(nextPage);
        }
        if (currentButtonId == R.id.menuRename) {
            openSelectNotepad(3);
        }
        if (currentButtonId == R.id.menuRemove) {
            openSelectNotepad(1);
        }
        if (currentButtonId == R.id.menuShare) {
            openSelectNotepad(2);
        }
    }

}
