/*
 * Shows one photo of a notepad at a time, full screen, in a ZoomImageEditView with zoom, draw and
 * crop modes picked from floating button menus. The intent supplies the list of paths, the start
 * position, the notepad id and the starting mode. Swipes move through that list and reload the
 * image, and onEdited keeps the undo and save buttons in step with the view. Saving writes the
 * edited bitmap over the photo and keeps the first unedited copy next to it with an "ORIGINAL_"
 * prefix, or renames that copy back when the view can revert. Back, the back button and save all
 * return the final position, and onPause stores the page as a 1-based number.
 */
package zaltazo.photoClassNotebook.Activities;

import app.prefs.LastPageStore;
import app.util.ImageUtil;
import app.util.VibrationHelper;

import zaltazo.photoClassNotebook.FloatButtonMenu.FloatButtonClickListener;
import zaltazo.photoClassNotebook.FloatButtonMenu.FloatButtonMenu;
import zaltazo.photoClassNotebook.R;
import zaltazo.photoClassNotebook.ZoomImageEdit.EditListener;
import zaltazo.photoClassNotebook.ZoomImageEdit.ZoomImageEditView;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.util.ArrayList;

public class ImageEditorZoomActivity extends AppCompatActivity implements FloatButtonClickListener,
        EditListener {

    private FloatButtonMenu mainMenu;
    private FloatButtonMenu colorMenu;
    private FloatingActionButton saveButton;
    private FloatingActionButton undoButton;
    private ZoomImageEditView zoomImageView;
    private TextView positionLabel;
    private RelativeLayout rootLayout;
    private String currentPath = "";
    private ArrayList<String> filePaths;
    /**
     * Index into filePaths of the shown photo; onSwipe keeps it within 0 to size-1.
     */
    int currentPosition = 0;
    int notepadId = 0;
    VibrationHelper vibrationHelper;
    LastPageStore pageTracker;

    /**
     * False for the first image so it appears without fading; the first swipe sets it true, so
     * later images fade in.
     */
    Boolean animateEnabled = false;

    public static void fadeInBitmap(Context context, ImageView imageView, Bitmap bitmap) {
        Animation fadeIn = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        imageView.setImageBitmap(bitmap);
        imageView.startAnimation(fadeIn);
    }

    /**
     * Builds the path of the unedited copy in the same folder, e.g. /notes/p3.jpg gives
     * /notes/ORIGINAL_p3.jpg.
     */
    private File getOriginalFile(File imageFile) {
        String originalPath = imageFile.getParent() + File.separator + "ORIGINAL_" + imageFile.getName();
        return new File(originalPath);
    }

    private void hideSystemUi() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.hide();
        }
        // Hides the status and navigation bars; with the sticky immersive flag they reappear
        // briefly on an edge swipe and hide again.
        rootLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    private void loadImage(String path) {
        // Edits belong to the previous image, so they are cleared first. The label is 1-based,
        // e.g. index 0 of 5 photos shows "1 / 5".
        zoomImageView.clearEdits();
        positionLabel.setText(String.valueOf(currentPosition + 1) + " / " + String.valueOf(filePaths.size()));
        File imageFile = new File(path);
        // the unedited copy, if one was saved
        File originalFile = getOriginalFile(imageFile);

        if (imageFile.isFile()) {
            // The copy is loaded only so the view has something to revert to; when loading gives
            // null, setOriginalBitmap is not called.
            Bitmap originalBitmap = ImageUtil.loadRotated(originalFile, 1);
            if (originalBitmap != null) {
                zoomImageView.setOriginalBitmap(originalBitmap);
            }
            Bitmap bitmap = ImageUtil.loadRotated(imageFile, 1);
            if (animateEnabled) {
                fadeInBitmap(this.getApplicationContext(), zoomImageView, bitmap);
            } else {
                zoomImageView.setImageBitmap(bitmap);
            }
            // Each loaded photo starts drawing in red, whichever colour was picked before.
            zoomImageView.setColor(Color.RED);
        } else {
            zoomImageView.setImageResource(R.drawable.noimage);
        }
        // Called directly so the undo and save buttons match the freshly loaded image, also when
        // the file is missing.
        onEdited();
    }

    public void returnResult() {
        Intent returnIntent = new Intent();
        // The caller reads the position reached under "finalPosition".
        returnIntent.putExtra("finalPosition", currentPosition);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * Modes 0, 1 and 2 make the zoom, edit or crop button the main menu, and only mode 1 shows the
     * colour menu; any other value only reaches the view.
     */
    public void setEditMode(int mode) {
        if (mode == 1) {
            mainMenu.setMainMenu(R.id.menuEdit);
            colorMenu.setVisibility(View.VISIBLE);
        }
        if (mode == 0) {
            mainMenu.setMainMenu(R.id.menuZoom);
            colorMenu.setVisibility(View.INVISIBLE);
        }
        if (mode == 2) {
            mainMenu.setMainMenu(R.id.menuCrop);
            colorMenu.setVisibility(View.INVISIBLE);
        }
        zoomImageView.setModeSelected(mode);
    }

    @Override
    public void onBackPressed() {
        returnResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_editor_zoom_activity);
        rootLayout = (RelativeLayout) findViewById(R.id.imageEditorLayout);
        zoomImageView = (ZoomImageEditView) findViewById(R.id.photoView);
        positionLabel = (TextView) findViewById(R.id.orderId);
        mainMenu = (FloatButtonMenu) findViewById(R.id.floatButtonMenu);
        colorMenu = (FloatButtonMenu) findViewById(R.id.menuColorSelector);
        saveButton = (FloatingActionButton) findViewById(R.id.menuSave);
        undoButton = (FloatingActionButton) findViewById(R.id.menuUndo);

        Intent i = getIntent();
        filePaths = i.getStringArrayListExtra("fileList");
        currentPosition = i.getIntExtra("position", 0);
        notepadId = i.getIntExtra("notepadId", 0);
        int editMode = i.getIntExtra("defaultMode", 0);
        // The intent must carry the list, and the position must lie inside it, or this lookup
        // throws.
        currentPath = filePaths.get(currentPosition);
        zoomImageView.setZoomImageEditViewListener(this);
        mainMenu.setFloatButtonsOnClickListener(this);
        colorMenu.setFloatButtonsOnClickListener(this);
        setEditMode(editMode);

        // Created before loadImage and kept for onPause, which saves the page for this notepad.
        pageTracker = new LastPageStore(ImageEditorZoomActivity.this, notepadId);
        loadImage(currentPath);
        hideSystemUi();

        vibrationHelper = new VibrationHelper(ImageEditorZoomActivity.this);
        vibrationHelper.vibrate();
    }

    @Override
    protected void onPause() {
        // Stored 1-based, e.g. index 0 saves page 1.
        pageTracker.save(currentPosition + 1);
        Log.e("lastPageLogged", String.valueOf(currentPosition));
        super.onPause();
    }

    @Override
    public void onFloatButtonClick(int currentButtonId) {

        if (currentButtonId == R.id.colorBlack) {
            // Picking a colour switches the view to drawing mode but leaves the main menu button
            // as it was.
            zoomImageView.setModeSelected(1);
            colorMenu.setMainMenu(R.id.colorBlack);
            zoomImageView.setColor(Color.BLACK);
        }
        if (currentButtonId == R.id.colorBlue) {
            zoomImageView.setModeSelected(1);
            colorMenu.setMainMenu(R.id.colorBlue);
            zoomImageView.setColor(Color.BLUE);
        }
        if (currentButtonId == R.id.colorYellow) {
            zoomImageView.setModeSelected(1);
            colorMenu.setMainMenu(R.id.colorYellow);
            zoomImageView.setColor(Color.YELLOW);
        }
        if (currentButtonId == R.id.colorRed) {
            zoomImageView.setModeSelected(1);
            colorMenu.setMainMenu(R.id.colorRed);
            zoomImageView.setColor(Color.RED);
        }
        if (currentButtonId == R.id.colorGreen) {
            zoomImageView.setModeSelected(1);
            colorMenu.setMainMenu(R.id.colorGreen);
            zoomImageView.setColor(Color.GREEN);
        }
        if (currentButtonId == R.id.colorPink) {
            zoomImageView.setModeSelected(1);
            colorMenu.setMainMenu(R.id.colorPink);
            zoomImageView.setColor(Color.rgb(244, 89, 204));
        }

        if (currentButtonId == R.id.menuBack) {
            returnResult();
        }
        if (currentButtonId == android.R.id.home) {
            returnResult();
        }
        if (currentButtonId == R.id.menuEdit) {
            setEditMode(1);
        }
        if (currentButtonId == R.id.menuZoom) {
            setEditMode(0);
        }
        if (currentButtonId == R.id.menuCrop) {
            setEditMode(2);
        }

        if (currentButtonId == R.id.menuUndo) {
            // Undo is handed to the view's refreshBitmap.
            zoomImageView.refreshBitmap();
        }
        if (currentButtonId == R.id.menuSave) {
            File imageFile = new File(currentPath);
            File originalFile = getOriginalFile(imageFile);

            // When the view can revert, the saved original is renamed over the photo. Otherwise
            // the edited bitmap is written and the original is saved only if no copy exists, so
            // later saves keep the first version.
            if (zoomImageView.canRevert()) {
                originalFile.renameTo(imageFile);
            } else {
                ImageUtil.saveJpeg(zoomImageView.getEditBitmap(), imageFile);
                if (!originalFile.exists()) {
                    ImageUtil.saveJpeg(zoomImageView.getOriginalBitmap(), originalFile);
                }
            }
            returnResult();
        }
    }

    @Override
    public void onSwipe(int direction) {
        // From here on, images fade in, and the save button stays hidden until onEdited shows it
        // again.
        animateEnabled = true;
        saveButton.setVisibility(View.INVISIBLE);
        // Adds direction and then clamps, e.g. with 3 photos at index 2 a swipe of +1 gives 3,
        // which is clamped back to 2, so the same photo reloads.
        currentPosition = currentPosition + direction;
        if (currentPosition < 0) {
            currentPosition = 0;
        }
        if (currentPosition > (filePaths.size() - 1)) {
            currentPosition = filePaths.size() - 1;
        }
        currentPath = filePaths.get(currentPosition);
        loadImage(currentPath);
        vibrationHelper.vibrate();
    }

    @Override
    public void onEdited() {
        // Runs on each edit callback and after every load, so the buttons follow the view's undo
        // and unsaved-change state.
        if (zoomImageView.canUndo()) {
            undoButton.setVisibility(View.VISIBLE);
        } else {
            undoButton.setVisibility(View.INVISIBLE);
        }
        if (zoomImageView.hasUnsavedChanges()) {
            saveButton.setVisibility(View.VISIBLE);
        } else {
            saveButton.setVisibility(View.INVISIBLE);
        }
    }
}
