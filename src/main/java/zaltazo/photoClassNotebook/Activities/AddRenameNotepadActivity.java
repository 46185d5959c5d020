/*
 * Shows a name field, a cover preview and a row of colour icons. On OK it validates the name and
 * then either creates the notepad or renames it and updates its colour. onCreate reads the mode,
 * id, current folder name and colour from the intent. selectColor keeps notepadColor and the
 * preview in step, and save() writes through NotepadDatabase and closes the screen only when every
 * check has passed.
 */
package zaltazo.photoClassNotebook.Activities;

import app.notebook.storage.NotepadDatabase;
import app.util.ActionBarUtil;
import app.util.ImageUtil;
import config.AppConfig;

import zaltazo.photoClassNotebook.R;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

/**
 * Creates a notepad (mode 100) or changes the name and colour of an existing one (mode 200, or no
 * mode when opened from the notebook cover). Extras: "mode", "notepadId", "notepadFolder",
 * "notepadColor".
 */
public class AddRenameNotepadActivity extends AppCompatActivity {

    private NotepadDatabase database;
    private EditText nameEdit;
    private ImageView coverImage;

    /**
     * 100 means create; any other value, including the default 200 when the extra is absent, takes
     * the rename path in save().
     */
    private int mode;
    /**
     * -1 when the extra is missing; only the rename path reads it.
     */
    private int notepadId;
    /**
     * The notepad's current name, which is also its folder name under the notebooks root; null
     * when the extra is absent.
     */
    private String notepadFolder;
    private int notepadColor;

    /**
     * The colour is an index into the AppConfig tables; the cover preview follows it.
     */
    private void selectColor(int color) {
        notepadColor = color;
        // color must be a valid index into AppConfig.coverImages; the icons built in onCreate pass
        // indexes of iconCovers.
        coverImage.setImageResource(AppConfig.coverImages[color]);
    }

    /**
     * Refuses an empty or invalid name, and on rename a taken one, with a message and without
     * writing anything. A rename moves the notepad's folder, so its pages follow the new name.
     */
    private void save() {
        // Trimming first keeps surrounding spaces out of the database and the folder name, and
        // makes a name of only spaces count as empty.
        String name = nameEdit.getText().toString().trim();
        // isValidName refuses any name that sanitising would change, such as Bio.logy or a/b, so
        // the name is always usable as a single folder name.
        if (name.length() == 0 || !database.isValidName(name)) {
            Toast.makeText(this, R.string.invalid_notepad_name, Toast.LENGTH_LONG).show();
            return;
        }
        // createNotepad does not refuse a taken name; it stores a suffixed one, so a second Bio
        // becomes Bio_1.
        if (mode == 100) {
            // createNotepad adds the first, empty page.
            database.createNotepad(name, notepadColor);
        } else {
            // An unchanged name skips both the database rename and the folder move, leaving only
            // the colour to write.
            if (!name.equals(notepadFolder)) {
                // The database is renamed before the folder is moved, so a refused (taken) name
                // leaves both untouched.
                if (!database.renameNotepad(notepadId, name)) {
                    Toast.makeText(this, R.string.notepad_name_taken, Toast.LENGTH_LONG).show();
                    return;
                }
                // Moves notebookDir(old) to notebookDir(new), for example Biology to Botany's, so
                // the page files keep their names inside the renamed folder.
                new File(ImageUtil.notebookDir(notepadFolder)).renameTo(new File(ImageUtil.notebookDir(name)));
            }
            // Written on every rename-mode save, whether or not the name changed.
            database.updateNotepadColor(notepadId, notepadColor);
        }
        // Reached only when nothing was refused; each refusal above returns early and keeps the
        // screen open for correction.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_rename_notepad_activity);
        database = new NotepadDatabase(this);
        nameEdit = (EditText) findViewById(R.id.notepadName);
        coverImage = (ImageView) findViewById(R.id.notepadCover);
        LinearLayout colorList = (LinearLayout) findViewById(R.id.colorList);
        Button okButton = (Button) findViewById(R.id.okButton);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);

        mode = getIntent().getIntExtra("mode", 200);
        notepadId = getIntent().getIntExtra("notepadId", -1);
        notepadFolder = getIntent().getStringExtra("notepadFolder");
        if (mode == 100) {
            setTitle(R.string.add_notepad);
            selectColor(0);
        } else {
            setTitle(R.string.settings_notepad);
            nameEdit.setText(notepadFolder);
            // A missing colour extra falls back to index 0, the same colour a new notepad starts
            // with.
            selectColor(getIntent().getIntExtra("notepadColor", 0));
        }

        // One cover icon per colour; tapping it chooses that colour.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        // size is 64 dp converted to pixels, for example 128 px at density 2.0. The index of each
        // iconCovers entry is the colour it passes to selectColor.
        for (int i = 0; i < AppConfig.iconCovers.length; i++) {
            // Copied into a final local because the anonymous listener cannot capture the changing
            // loop variable i.
            final int color = i;
            ImageView colorView = new ImageView(this);
            colorView.setImageResource(AppConfig.iconCovers[i]);
            colorView.setTag(i);
            colorView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selectColor(color);
                }
            });
            colorList.addView(colorView, new LinearLayout.LayoutParams(size, size));
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                save();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        ActionBarUtil.enableShowHideAnimation(getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow closes the screen without saving, just like Cancel.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
