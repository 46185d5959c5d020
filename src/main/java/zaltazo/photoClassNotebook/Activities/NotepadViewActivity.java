/*
 * Shows one notebook as a swipeable series of pages and lets the user add pages from the camera or
 * gallery, annotate them with text or a drawing overlay, change dates, reorder, delete and share
 * them. After most changes to the database, reloadPages rebuilds the page slider from a fresh
 * cursor, and the caller then jumps back to an index it saved beforehand. Adding images takes two
 * steps. A button or dialog stores pendingAddMode and starts the camera or the picker (request
 * 2000), and onActivityResult later reads that mode to append, replace the current page or insert
 * after it. Draw mode locks slider navigation until saveDrawing unlocks it, and the last viewed
 * page is saved per notebook on pause and restored on create.
 */
package zaltazo.photoClassNotebook.Activities;

import app.notebook.dialogs.InsertPositionDialog;
import app.notebook.dialogs.PagePickerDialog;
import app.notebook.dialogs.TextAboveDialog;
import app.notebook.storage.NotepadDatabase;
import app.prefs.LastPageStore;
import app.notebook.util.ContentHelper;
import app.util.DateUtil;
import app.util.ImageLoader;
import app.util.ImageUtil;
import app.notebook.util.MediaHelper;
import camera.CameraIntentHelper;
import config.AppConfig;

import zaltazo.photoClassNotebook.FloatButtonMenu.FloatButtonMenu;
import zaltazo.photoClassNotebook.FloatButtonMenu.FloatButtonClickListener;
import zaltazo.photoClassNotebook.PageSlider.PageSlider;
import zaltazo.photoClassNotebook.PageSlider.PageSliderListener;
import zaltazo.photoClassNotebook.R;
import zaltazo.photoClassNotebook.Views.NotepadListener;
import zaltazo.photoClassNotebook.ZoomImageEdit.DrawingView;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.darsh.multipleimageselect.models.Image;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the listener for the floating menus, the page slider callbacks and the blank-page
 * buttons, so nearly every user action ends up in onFloatButtonClick.
 */
public class NotepadViewActivity extends AppCompatActivity implements FloatButtonClickListener, PageSliderListener, View.OnClickListener {

    private NotepadDatabase notepadDatabase;
    private FloatButtonMenu mainMenu;
    private FloatButtonMenu drawMenu;
    private FloatButtonMenu colorMenu;
    ImageButton blankPageCameraButton;
    ImageButton blankPageGalleryButton;
    ImageButton blankPageTextButton;
    ImageButton blankPageDrawButton;
    DrawingView drawingView;
    private PageSlider pageSlider;
    private RelativeLayout mainLayout;
    /**
     * Folder name taken from the intent, used with ImageUtil to build the paths of photo and
     * drawing files.
     */
    private String notepadFolder = "";
    /**
     * Id of the notebook whose rows are loaded and written; it stays 0 if the intent carries no
     * "notepadId" extra.
     */
    private int notepadId = 0;
    private int notepadColor = 0;
    LastPageStore lastPageTracker;
    /**
     * Set just before the camera or picker is launched and read when the result comes back: 0
     * appends at the end, 1 replaces the current page, 2 inserts after the current page, and 4
     * appends and relaunches the camera for another shot.
     */
    private int pendingAddMode = 0;
    ContentHelper contentHelper;

    /**
     * Launches the camera; the request-code 1 branch of onActivityResult picks up the taken photo
     * and, in mode 4, calls launchCamera again.
     */
    private final CameraIntentHelper addPhotoHandler =
            new CameraIntentHelper(this);


    /**
     * Shown when the cover is chosen for removal. Yes opens SelectNotepadActivity with mode 1 and
     * closes this activity with no transition animation, while No only reapplies the full-screen
     * flags.
     */
    private void showCannotDeleteCoverDialog() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(getApplicationContext(), SelectNotepadActivity.class);
                        intent.putExtra("mode",1);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                        finish();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        hideSystemUi();
                        break;
                }
            }
        };

        AlertDialog.Builder builder =  new AlertDialog.Builder(this);
        builder.setMessage(R.string.you_cannot_delete_cover);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        Dialog dialog = builder.create();
        // non-focusable while the dialog is being shown
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        // Clearing the flag once the dialog is shown lets the dialog take key input again.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Finds the current page's overlay by the tag "drawOverLay" plus the page index, the same
     * lookup enterDrawMode uses, and switches back from the drawing menus to the main menu. Files
     * and the database are touched only if the overlay was modified. Navigation is unlocked
     * outside the null check, so the slider is released even when no overlay is found.
     */
    private void saveDrawing() {
        drawingView = pageSlider.findViewWithTag("drawOverLay" + pageSlider.getCurrentItem());
        if (drawingView != null) {
            drawMenu.setVisibility(View.GONE);
            colorMenu.setVisibility(View.GONE);
            mainMenu.setVisibility(View.VISIBLE);
            if (drawingView.modified) {
                int photoId = pageSlider.getCurrentPhotoId();
                String drawFile = pageSlider.getCurrentDrawFileName();
                // An empty name means this page has no drawing yet, so a new PNG file name is
                // generated in the notebook folder.
                if (drawFile.equals("")) {
                    drawFile = ImageUtil.buildFileName(notepadFolder, "png");
                }
                File imagePath = new File(ImageUtil.photoPath(notepadFolder, drawFile));
                Bitmap bitmap = drawingView.getBitmap();

                // A blank drawing deletes the file and its media-store entry and clears the stored
                // path to "" rather than saving an empty image.
                if (ImageLoader.isBlank(bitmap)) {
                    ImageUtil.deleteFile(imagePath);
                    MediaHelper.removeFromMediaStore(imagePath.getAbsolutePath(), getContentResolver());
                    notepadDatabase.updateDrawPath(photoId, "");
                } else {
                    ImageUtil.savePng(bitmap, imagePath);
                    notepadDatabase.updateDrawPath(photoId, drawFile);
                }


                // The index is read before reloading so the slider can return to the same page
                // afterwards.
                int currentItem = pageSlider.getCurrentItem();
                reloadPages();
                pageSlider.goToPage(currentItem);
            }
            drawingView.setEnableDrawing(false);
        }
        pageSlider.unlockNavigation();

    }

    /**
     * Hides the action bar if there is one and applies AppConfig.systemUiFlags to the root layout.
     * It is called again after each dialog or picker closes so the full-screen state is reapplied.
     */
    private void hideSystemUi() {


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        mainLayout.setSystemUiVisibility(AppConfig.systemUiFlags);
    }

    /**
     * Queries this notebook's photo rows and hands the cursor, folder and color to the slider,
     * then registers this activity as its listener again after each load.
     */
    private void reloadPages() {
        Cursor cursor = notepadDatabase.getPhotos(notepadId);
        pageSlider.loadPages(notepadId, notepadFolder, notepadColor, cursor);
        pageSlider.setPhotoSliderListener(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Views are bound before reloadPages because loading the slider and the listeners set on
        // it need those references.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notepad_view_activity);
        final AdView adView = (AdView) findViewById(R.id.adView);
        // The ad is requested one second after creation only when AppConfig.soundEnabled is not
        // false; otherwise the ad view is set to GONE and takes no space.
        if (AppConfig.soundEnabled != false) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    AdRequest adRequest = new AdRequest.Builder()
                            .build();
                    adView.loadAd(adRequest);
                }
            }, 1000);
        } else {
            adView.setVisibility(View.GONE);
        }
        notepadDatabase = new NotepadDatabase(this);
        mainLayout = (RelativeLayout) findViewById(R.id.notepadViewMainLayout);
        pageSlider = (PageSlider) findViewById(R.id.photoSlider);
        mainMenu = (FloatButtonMenu) findViewById(R.id.floatButtonMenu);
        mainMenu.setFloatButtonsOnClickListener(this);
        drawMenu = (FloatButtonMenu) findViewById(R.id.floatDrawButtonMenu);
        drawMenu.setFloatButtonsOnClickListener(this);
        drawMenu.setVisibility(View.GONE);
        colorMenu = (FloatButtonMenu) findViewById(R.id.drawMenuColorSelector);
        colorMenu.setFloatButtonsOnClickListener(this);
        colorMenu.setVisibility(View.GONE);
        blankPageCameraButton = (ImageButton) findViewById(R.id.blankPageAddImageCameraButton);
        blankPageGalleryButton = (ImageButton) findViewById(R.id.blankPageAddImageGallery);
        blankPageTextButton = (ImageButton) findViewById(R.id.blankPageAddTextButton);
        blankPageDrawButton = (ImageButton) findViewById(R.id.blankPageDrawButton);

        blankPageCameraButton.setOnClickListener(this);
        blankPageGalleryButton.setOnClickListener(this);
        blankPageTextButton.setOnClickListener(this);
        blankPageDrawButton.setOnClickListener(this);


        // The folder may be null if the extra is missing; id and color fall back to 0.
        notepadFolder = getIntent().getStringExtra("notepadFolder");
        notepadId = getIntent().getIntExtra("notepadId", 0);
        notepadColor = getIntent().getIntExtra("notepadColor", 0);

        reloadPages();

        // The last page has to be restored after reloadPages, because getCount and goToPage depend
        // on the loaded pages.
        lastPageTracker = new LastPageStore(this, notepadId);
        int lastPage = lastPageTracker.load();
        Log.e("lastPage",String.valueOf(lastPage));
        // -1 means nothing is stored, so the notebook opens on its last page. A stored index above
        // getCount is ignored, which leaves the slider where loadPages put it; with 5 pages, a
        // stored 5 is still accepted.
        if (lastPage != -1) {
            if (lastPage <= pageSlider.getCount()) {
                pageSlider.goToPage(lastPage);
            }
        } else {
            pageSlider.goToLastPage();
        }

        hideSystemUi();

        contentHelper = new ContentHelper(this);
        contentHelper.init();
    }

    /**
     * Saves the current index so the next onCreate for this notebook can restore it.
     */
    @Override
    protected void onPause() {
        lastPageTracker.save(pageSlider.getCurrentItem());
        super.onPause();
    }

    /**
     * Rebuilds the pages from the database on every return to this activity, then goes back to the
     * index shown before.
     */
    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUi();
        int currentItem = pageSlider.getCurrentItem();

        reloadPages();
        pageSlider.goToPage(currentItem);
    }

    /**
     * Opens a page picker built from the adapter's pageData, starting at the current page. A
     * selection moves the slider there, and either outcome reapplies full screen.
     */
    @Override
    public void onMenuRequested() {
        PagePickerDialog pagePicker = new PagePickerDialog(this, pageSlider.getAdapter().pageData);
        pagePicker.setCancelListener(new PagePickerDialog.CancelListener() {
            @Override
            public void onCancel() {
                hideSystemUi();
            }
        });
        pagePicker.setPageSelectListener(new PagePickerDialog.PageSelectListener() {
            @Override
            public void onPageSelected(int page) {
                pageSlider.goToPage(page);
                hideSystemUi();
            }
        });
        pagePicker.showPagePicker(pageSlider.getCurrentItem());
    }


    /**
     * Treated exactly like the edit button in the floating menu.
     */
    @Override
    public void onEditRequested() {
        onFloatButtonClick(R.id.menuEdit);
    }

    /**
     * Lets the current page's date be edited as text in a dialog without the toolbar. The
     * formatted date is the initial text and is parsed back with DateUtil when confirmed.
     */
    @Override
    public void onDateClicked() {
        TextAboveDialog pageNote = new TextAboveDialog(this);

        pageNote.setInitialText(DateUtil.formatDate(notepadDatabase.getPhotoDate(pageSlider.getCurrentPhotoId())));
        pageNote.setToolbarVisible(false);
        pageNote.setTitleRes(R.string.change_date);
        final NotepadViewActivity activity = this;
        pageNote.setListener(new NotepadListener() {
            @Override
            public void onNoteChanged(String note) {
                int photoId = pageSlider.getCurrentPhotoId();
                int currentPage = pageSlider.getCurrentItem();
                try {
                    notepadDatabase.updatePhotoDate(photoId, DateUtil.parseDate(note));
                } catch (Exception ex) {
                    Toast.makeText(activity, R.string.invalid_date, Toast.LENGTH_LONG).show();
                }
                reloadPages();
                pageSlider.goToPage(currentPage);
                hideSystemUi();
            }

            @Override
            public void onNoteCancelled() {
                hideSystemUi();
            }
        });
        pageNote.show();
    }

    /**
     * Opens the zoom editor with request code 2; onActivityResult moves the slider to the position
     * it returns.
     */
    @Override
    public void onPhotoClicked(ArrayList<String> fileList, int position) {
        Intent intent = new Intent(this.getApplicationContext(), ImageEditorZoomActivity.class);
        intent.putExtra("fileList", fileList);
        intent.putExtra("position", position);
        intent.putExtra("notepadId", notepadId);
        startActivityForResult(intent, 2);
    }

    /**
     * After confirmation, opens the notebook settings screen and finishes this one. The color
     * passed along is read fresh from the database rather than taken from notepadColor.
     */
    @Override
    public void onFolderClicked() {
        final NotepadViewActivity activity = this;
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(activity, AddRenameNotepadActivity.class);
                        intent.putExtra("notepadId", notepadId);
                        intent.putExtra("notepadFolder", notepadFolder);
                        intent.putExtra("notepadColor", notepadDatabase.getNotepadColor(notepadId));
                        startActivity(intent);
                        finish();
                        hideSystemUi();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        hideSystemUi();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.do_you_want_to_edit_notebook_settings_this_notepad_this_will_close);
        builder.setPositiveButton(R.string.yes, dialogClickListener);
        builder.setNegativeButton(R.string.no, dialogClickListener);
        builder.show();
    }

    /**
     * Only RESULT_OK results are handled. Request 2 comes from the zoom editor, 1 from the camera
     * and 2000 from the multi-image picker, and each result is routed by pendingAddMode where it
     * applies.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)  {
        super.onActivityResult(requestCode, resultCode, data);

        ContentResolver contentResolver = getContentResolver();


        if (resultCode == RESULT_OK) {

            if (requestCode == 2) {
                // The editor's position indexes fileList, and adding 1 skips the cover at page 0;
                // a finalPosition of 3 opens page 4. A missing extra gives -1, and then the slider
                // stays put.
                int finalPosition = data.getIntExtra("finalPosition", -1);
                if (finalPosition >= 0) {
                    pageSlider.goToPage(finalPosition + 1);
                }
            }

            if (requestCode == 1) {
                int page = pageSlider.getCount() + 1;
                String fileName;
                // On API 29 and later, the photo is read from temp.jpg in the app's DCIM folder
                // through the FileProvider URI and saved to the gallery. Older versions import it
                // with ImageUtil and then register the file path with the media store.
                if (Build.VERSION.SDK_INT >= 29) {
                    File DCIM = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DCIM), "/");
                    File photo = new File(DCIM + File.separator + "temp.jpg");
                    Uri takenPhotoUri = FileProvider.getUriForFile(getApplicationContext(), "zaltazo.photoClassNotebook.provider", photo);
                    fileName = ImageUtil.saveImageToGallery(takenPhotoUri, notepadFolder, contentResolver);

                } else {
                    fileName = ImageUtil.importImage(notepadFolder, getApplicationContext());
                    if (fileName != null) {
                        MediaHelper.addToMediaStore(ImageUtil.photoPath(notepadFolder, fileName), contentResolver);
                    }
                }
                // A shot that can't be read or decoded adds no page and ends a chain of shots.
                if (fileName == null) {
                    return;
                }
                int newOrder;
                switch (pendingAddMode) {
                    // Append: the new row gets the highest order plus 1, and the target page is
                    // the slider's pre-reload count plus 1.
                    case 0:
                        newOrder = notepadDatabase.getMaxOrder(notepadId) + 1;
                        page = pageSlider.getCount();
                        page++;
                        notepadDatabase.addPhotoWithDate(notepadId, newOrder, System.currentTimeMillis(), fileName);
                        break;
                    // Replace: only the current row's photo path changes, so its order and date
                    // stay, and the slider stays on the same page.
                    case 1:
                        int replacePhotoId = pageSlider.getCurrentPhotoId();
                        page = pageSlider.getCurrentItem();
                        notepadDatabase.updatePhotoPath(replacePhotoId, fileName);
                        break;
                    // Insert after: the new row's order is the current order plus 1, and the
                    // slider moves to the next index.
                    case 2:
                        newOrder = pageSlider.getCurrentOrderId() + 1;
                        page = pageSlider.getCurrentItem();
                        page++;
                        notepadDatabase.addPhotoWithDate(notepadId, newOrder, System.currentTimeMillis(), fileName);
                        break;
                    // Same as append, but the camera is relaunched straight away, so shots keep
                    // chaining until the camera returns without RESULT_OK or a shot cannot be
                    // read.
                    case 4:
                        newOrder = notepadDatabase.getMaxOrder(notepadId) + 1;
                        page = pageSlider.getCount();
                        page++;
                        notepadDatabase.addPhotoWithDate(notepadId, newOrder, System.currentTimeMillis(), fileName);
                        addPhotoHandler.launchCamera();
                        break;
                }
                // The slider is rebuilt only after the database write so the new or changed page
                // is in the cursor.
                reloadPages();
                pageSlider.goToPage(page);
            } else if (requestCode == 2000) {
                // The picker returns its selection as Image objects under "images".
                ArrayList<Image> images = data.getParcelableArrayListExtra("images");
                // The value set here is a base order, and the task adds 1 before each insert. In
                // mode 2 with a current order of 4, two images get orders 5 and 6. Mode 1 passes
                // the current photo id for replacing instead.
                int newOrder = notepadDatabase.getMaxOrder(notepadId);
                ImportImagesTask importImagesTask = new ImportImagesTask(this);
                switch (pendingAddMode) {
                    case 0:
                        newOrder = notepadDatabase.getMaxOrder(notepadId);
                        break;
                    case 1:
                        newOrder = pageSlider.getCurrentOrderId();
                        importImagesTask.setReplacing(true);
                        importImagesTask.setReplacePhotoId(pageSlider.getCurrentPhotoId());
                        break;
                    case 2:
                        newOrder = pageSlider.getCurrentOrderId();
                        break;
                }
                importImagesTask.setOrderId(newOrder);
                // Copying and inserting run off the UI thread, and the pages are reloaded in
                // onPostExecute.
                importImagesTask.execute(images, null, null);
            }
        }
    }


    /**
     * Tapping any blank-page button hides all four before its id is handled like a floating-menu
     * item.
     */
    @Override
    public void onClick(View v) {
        hideBlankPageButtons();
        onFloatButtonClick(v.getId());
    }

    /**
     * Does nothing when draw mode has not found an overlay yet.
     */
    private void setDrawingColor(int color) {
        if (drawingView != null) {
            drawingView.setColor(color);
        }
    }

    private void setDrawingMode(int mode) {
        if (drawingView != null) {
            drawingView.setDrawingMode(mode);
        }
    }

    /**
     * Looks up the current page's overlay and, only if it exists, swaps the main menu for the
     * drawing and color menus. The pen and red entries are highlighted, and navigation is locked
     * so swiping cannot leave the page during drawing.
     */
    private void enterDrawMode() {
        drawingView = (DrawingView) pageSlider.findViewWithTag("drawOverLay" + pageSlider.getCurrentItem());
        if (drawingView != null) {
            mainMenu.setVisibility(View.GONE);
            drawMenu.setVisibility(View.VISIBLE);
            drawMenu.setMainMenu(R.id.drawMenuEdit);
            colorMenu.setVisibility(View.VISIBLE);
            colorMenu.setMainMenu(R.id.colorRed);
            pageSlider.lockNavigation();
            drawingView.setEnableDrawing(true);
        }

    }
    /**
     * Computes the option count passed to InsertPositionDialog.setChoice. With 5 pages on index 2,
     * 2 < 4 gives 2, and a page without a photo whose order is not -1 adds 1 for 3. On the last
     * page the result is 0 or 1. Because of the single &, both conditions are always evaluated.
     */
    public int getInsertMenuChoice() {
        int currentItem = pageSlider.getCurrentItem();
        int pageCount = pageSlider.getCount();
        int menuCount = 0;
        if (currentItem < (pageCount -1)) {
            menuCount = 2;
        }
        if (!pageSlider.hasPhoto() & pageSlider.getCurrentOrderId() != -1) {
            menuCount++;
        }
        return menuCount;
    }

    /**
     * Ids are checked one after another rather than with else-if. Remapping the blank-page text
     * and draw ids first lets them fall through to the menuEdit and menuDraw branches below.
     */
    @Override
    public void onFloatButtonClick(int menuItem) {
        if (menuItem == R.id.blankPageAddTextButton) {
            menuItem = R.id.menuEdit;
        }
        if (menuItem == R.id.blankPageDrawButton) {
            menuItem = R.id.menuDraw;
        }
        if (menuItem == R.id.drawMenuUndo) {
            if (drawingView != null) {
                drawingView.undo();
            }
        }
        if (menuItem == R.id.drawMenuSave) {
            saveDrawing();
        }
        if (menuItem == R.id.colorBlack) {
            colorMenu.setMainMenu(R.id.colorBlack);
            setDrawingColor(Color.BLACK);
        }
        if (menuItem == R.id.colorBlue) {
            colorMenu.setMainMenu(R.id.colorBlue);
            setDrawingColor(Color.BLUE);
        }
        if (menuItem == R.id.colorYellow) {
            colorMenu.setMainMenu(R.id.colorYellow);
            setDrawingColor(Color.YELLOW);
        }
        if (menuItem == R.id.colorRed) {
            colorMenu.setMainMenu(R.id.colorRed);
            setDrawingColor(Color.RED);
        }
        if (menuItem == R.id.colorGreen) {
            colorMenu.setMainMenu(R.id.colorGreen);
            setDrawingColor(Color.GREEN);
        }
        if (menuItem == R.id.colorPink) {
            colorMenu.setMainMenu(R.id.colorPink);
            setDrawingColor(Color.rgb(244, 89, 204));
        }
        // Drawing mode 0 is used for the eraser and 1 for the pen.
        if (menuItem == R.id.drawMenuErase) {
            drawMenu.setMainMenu(R.id.drawMenuErase);
            setDrawingMode(0);
        }
        if (menuItem == R.id.drawMenuEdit) {
            drawMenu.setMainMenu(R.id.drawMenuEdit);
            setDrawingMode(1);
        }
        if (menuItem == R.id.drawMenuDelete) {
            drawingView.confirmClear();
        }

        if (menuItem == R.id.backButton) {
            onBackPressed();
        }
        // The blank-page camera button skips the position dialog and replaces the blank page's row
        // with the photo.
        if (menuItem == R.id.blankPageAddImageCameraButton) {
            pendingAddMode = 1;
            addPhotoHandler.launchCamera();
        }
        if (menuItem == R.id.menuCamera) {
            // The camera dialog is told that multiple photos are allowed, which goes with the
            // chaining mode 4 handled for request 1.
            InsertPositionDialog choice = new InsertPositionDialog(NotepadViewActivity.this);
            choice.setChoice(getInsertMenuChoice());
            choice.setTitle(getString(R.string.add_image_from_camera));
            choice.setMultiplePhotos(true);
            choice.setListener(new InsertPositionDialog.ChoiceListener() {
                @Override
                public void onChoice(int choice) {
                    pendingAddMode = choice;

                    addPhotoHandler.launchCamera();
                    hideSystemUi();
                }

                @Override
                public void onCancel() {
                    hideSystemUi();
                }
            });
            choice.show();
        }
        // The limit is 30 even though mode 1 imports only the first picked image.
        if (menuItem == R.id.blankPageAddImageGallery) {
            pendingAddMode = 1;
            Intent intent = new Intent(getApplicationContext(), AlbumSelectActivity.class);
            intent.putExtra("limit", 30);
            startActivityForResult(intent, 2000);
        }
        if (menuItem == R.id.addPhotoGallery) {
            InsertPositionDialog choice = new InsertPositionDialog(this);
            choice.setChoice(getInsertMenuChoice());
            choice.setTitle(getString(R.string.add_images_from_gallery));
            choice.setMultiplePhotos(false);
            choice.setListener(new InsertPositionDialog.ChoiceListener() {
                @Override
                public void onCancel() {
                    hideSystemUi();
                }

                @Override
                public void onChoice(int choice) {
                    pendingAddMode = choice;
                    Intent intent = new Intent(getApplicationContext(), AlbumSelectActivity.class);
                    // Replacing a page limits the picker to one image, and other choices allow up
                    // to 30.
                    if (choice == 1) {
                        intent.putExtra("limit", 1);
                    } else {
                        intent.putExtra("limit", 30);
                    }
                    startActivityForResult(intent, 2000);
                    hideSystemUi();
                }
            });
            choice.show();
        }
        // Requires an index above 1, so page 1 never swaps with the cover. The two rows' order ids
        // are swapped, and the slider follows the moved page one index back.
        if (menuItem == R.id.swapBack) {
            int currentItem = pageSlider.getCurrentItem();
            if (currentItem > 1) {
                int photoId1 = pageSlider.getCurrentPhotoId();
                int photoId2 = pageSlider.getPreviousPhotoId();
                int orderId1 = pageSlider.getCurrentOrderId();
                int orderId2 = pageSlider.getPreviousOrderId();
                notepadDatabase.swapPhotoOrder(photoId1, photoId2, orderId1, orderId2);
                reloadPages();
                pageSlider.goToPage(currentItem - 1);
                pageSlider.fadeIn();
            }
        }
        if (menuItem == R.id.swapFront) {
            int currentItem = pageSlider.getCurrentItem();
            // Requires that the current page is not the cover and not the last page, so a next
            // page exists to swap with.
            if (currentItem > 0 & currentItem < (pageSlider.getCount() - 1)) {
                int photoId1 = pageSlider.getCurrentPhotoId();
                int photoId2 = pageSlider.getNextPhotoId();
                int orderId1 = pageSlider.getCurrentOrderId();
                int orderId2 = pageSlider.getNextOrderId();
                notepadDatabase.swapPhotoOrder(photoId1, photoId2, orderId1, orderId2);
                reloadPages();
                pageSlider.goToPage(currentItem + 1);
                pageSlider.fadeIn();
            }
        }
        if (menuItem == R.id.menuDraw) {
            enterDrawMode();
        }
        // Edits the current page's note with the toolbar shown, stores the text, reloads and
        // returns to the same index.
        if (menuItem == R.id.menuEdit) {
            TextAboveDialog pageNote = new TextAboveDialog(this);
            pageNote.setInitialText(notepadDatabase.getPhotoText(pageSlider.getCurrentPhotoId()));
            pageNote.setToolbarVisible(true);
            pageNote.setTitleRes(R.string.add_comment_to_this_page);
            pageNote.setListener(new NotepadListener() {
                @Override
                public void onNoteChanged(String note) {
                    int photoId = pageSlider.getCurrentPhotoId();
                    int currentPage = pageSlider.getCurrentItem();
                    notepadDatabase.updatePhotoText(photoId, note);
                    reloadPages();
                    pageSlider.goToPage(currentPage);
                    hideSystemUi();
                }

                @Override
                public void onNoteCancelled() {
                    hideSystemUi();
                }
            });
            pageNote.show();
        }
        // Page 0 is the cover, and choosing it shows the dialog offering to leave this notebook.
        // Pages are only deleted when the slider reports a photo id other than -1. On confirmation
        // the row, the photo and drawing files and their media-store entries are removed, then the
        // slider returns to the same index.
        if (menuItem == R.id.menuRemove) {
            int position = pageSlider.getCurrentItem();
            if (position == 0) {
                showCannotDeleteCoverDialog();
            }
            // Page values are captured now because the confirmation listener runs later.
            final int photoId = pageSlider.getCurrentPhotoId();
            final String photoPath = pageSlider.getCurrentPhotoPath();
            final String drawPath = pageSlider.getCurrentDrawPath();
            final int orderId = pageSlider.getCurrentOrderId();
            if (photoId != -1) {
                DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                notepadDatabase.deletePhoto(photoId);
                                // The removed page's order and -1 are passed to shiftPhotoOrder
                                // before the files are deleted.
                                notepadDatabase.shiftPhotoOrder(notepadId, orderId, -1);
                                ImageUtil.deletePath(photoPath);
                                MediaHelper.removeFromMediaStore(photoPath, getContentResolver());
                                ImageUtil.deletePath(drawPath);
                                MediaHelper.removeFromMediaStore(drawPath, getContentResolver());
                                reloadPages();
                                pageSlider.goToPage(position);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;
                        }
                        hideSystemUi();
                    }
                };

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.are_you_sure_you_want_to_delete_this_page);
                builder.setPositiveButton(R.string.yes, dialogClickListener);
                builder.setNegativeButton(R.string.no, dialogClickListener);
                builder.show();

            }
        }
        // Inserts a row with no image file, ordered after the current page and dated now, then
        // moves to the next index to show it.
        if (menuItem == R.id.addPage) {
            int currentPage = pageSlider.getCurrentItem();
            notepadDatabase.addPhoto(notepadId, pageSlider.getCurrentOrderId() + 1, DateUtil.nowMillis());
            reloadPages();
            pageSlider.goToPage(currentPage + 1);
        }

        // Opens the share screen with the notebook and the current page index.
        if (menuItem == R.id.menuShare) {
            Intent intent = new Intent(this.getApplicationContext(), ShareActivity.class);
            intent.putExtra("notepadId", notepadId);
            intent.putExtra("notepadFolder", notepadFolder);
            intent.putExtra("page", pageSlider.getCurrentItem());
            startActivity(intent);
        }

    }

    /**
     * Called when the slider reports a page is not editable and whenever one of the four
     * blank-page buttons is tapped.
     */
    public void hideBlankPageButtons() {
        blankPageCameraButton.setVisibility(View.GONE);
        blankPageGalleryButton.setVisibility(View.GONE);
        blankPageTextButton.setVisibility(View.GONE);
        blankPageDrawButton.setVisibility(View.GONE);
    }

    /**
     * Called by the slider; the four blank-page buttons are shown when the current page can take
     * new content.
     */
    @Override
    public void onEditableChanged(Boolean editable) {
        if (editable) {
            showBlankPageButtons();
        } else {
            hideBlankPageButtons();
        }
    }

    public void showBlankPageButtons() {
        blankPageCameraButton.setVisibility(View.VISIBLE);
        blankPageGalleryButton.setVisibility(View.VISIBLE);
        blankPageTextButton.setVisibility(View.VISIBLE);
        blankPageDrawButton.setVisibility(View.VISIBLE);
    }

    /**
     * Copies picked images into the notebook on a worker thread while a progress dialog blocks the
     * screen. orderId is the base order on entry and the last stored order afterwards, and
     * onPostExecute passes it to goToPage.
     */
    private class ImportImagesTask extends AsyncTask<ArrayList<Image>, Void, Void> {

        ProgressDialog progressDialog;
        /**
         * Holds the base order set by setOrderId; append mode adds 1 before each insert.
         */
        int orderId = 0;
        Boolean replacing = false;
        int replacePhotoId = -1;
        /**
         * Used only to show the progress dialog.
         */
        final Context context;

        public ImportImagesTask(Context context) {
            this.context = context;
        }



        /**
         * Runs on a worker thread, so it only touches files and the database. Each picked image is
         * copied into the notebook folder and registered with the media store; a file that can't be
         * decoded is skipped. In append mode the order is incremented before each insert, so a base
         * order of 5 with three images stores orders 6, 7 and 8. In replace mode only the first
         * image is used and the loop stops after it.
         */
        @Override
        protected Void doInBackground(ArrayList<Image>... images) {
            ArrayList<Image> files = images[0];
            ContentResolver contentResolver = getContentResolver();
            for (int n = 0; n < files.size(); n++) {
                String fileName = ImageUtil.copyPhotoToNotebook(notepadFolder, files.get(n).path);
                if (fileName == null) {
                    continue;
                }
                MediaHelper.addToMediaStore(ImageUtil.photoPath(notepadFolder, fileName), contentResolver);
                if (replacing) {
                    notepadDatabase.updatePhotoPath(replacePhotoId, fileName);
                    break;
                } else {
                    orderId++;
                    notepadDatabase.addPhotoWithDate(notepadId, orderId, System.currentTimeMillis(), fileName);
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread after the copy. It dismisses the progress dialog, reloads and goes
         * to orderId; with a base of 5 and three images that is 8. In replace mode orderId is
         * unchanged.
         */
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            reloadPages();

            pageSlider.goToPage(orderId);
        }

        public void setReplacing(Boolean replacing) {
            this.replacing = replacing;
        }

        public void setOrderId(int orderId) {
            this.orderId = orderId;
        }

        public void setReplacePhotoId(int replacePhotoId) {
            this.replacePhotoId = replacePhotoId;
        }

        /**
         * Shows the progress dialog on the UI thread before doInBackground starts, so it exists by
         * the time onPostExecute dismisses it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = ProgressDialog.show(context,
                    getString(R.string.please_wait),
                    getString(R.string.images_loading));
        }
    }


}
