/*
 * Imports a notebook from a zip file. The path comes from a "filePath" extra or is made by copying
 * a viewed file or content URI into the app's zips folder. onCreate shows the zip name and the
 * photo count read by BackupRestorer.extractDatabaseToDbDir, or a failure message when that
 * returns -1. OK restores the backup and opens MainActivity, while Cancel finishes. The activity
 * finishes whenever it stops, so it is not kept once it leaves the screen.
 */
package zaltazo.photoClassNotebook.Activities;

import app.notebook.util.ContentHelper;
import app.util.ImageUtil;

import zaltazo.photoClassNotebook.R;
import zaltazo.photoClassNotebook.Share.archive.BackupRestorer;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

public class ImportZipActivity extends AppCompatActivity {

    /**
     * Returns the extra as-is when present. Otherwise returns "" for non-VIEW intents, unknown
     * schemes, an empty file path, a missing display name or any exception, so a copy that broke
     * off is never offered for import.
     */
    private String getImportedZipPath(){
        Intent shareIntent = getIntent();
        String filePathInput = shareIntent.getStringExtra("filePath");
        // Paths passed inside the app, such as the one from MainActivity's file chooser, are used
        // directly without copying.
        if (filePathInput != null) return filePathInput;
        String result = "";
        String fullPath = null;
        String name = "";
        InputStream input = null;
        FileOutputStream output = null;
        Cursor cursor = null;
        String scheme = "";

        try {

            String action = shareIntent.getAction();

            if (!Intent.ACTION_VIEW.equals(action)) return result;

            Uri uri = shareIntent.getData();

            scheme = uri.getScheme();
            // A null URI or scheme throws here and ends in the catch, which returns the empty
            // result.
            if (scheme.equals("file")) {
                final List<String> list = uri.getPathSegments();
                if (list.size() > 0) {
                    name = list.get(list.size() - 1);
                } else {
                    return result;
                }
            } else if (scheme.equals("content")) {

                // For content URIs the file name is read from the display name column of the first
                // row.
                String[] proj = {MediaStore.Images.Media.DISPLAY_NAME};
                cursor = getContentResolver().query(uri, proj, null, null, null);

                cursor.moveToFirst();

                int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
                if (column_index >= 0) {
                    name = cursor.getString(column_index);
                } else {
                    name = null;
                }
                cursor.close();

            } else {
                return result;
            }

            if (name == null) return result;
            // keep only the last path part so the copy stays inside the zips folder
            name = new File(name).getName();

            // The copy is written into the zips folder from getCleanDir and keeps the source's
            // file name.
            String folder = ImageUtil.getCleanDir(this, "zips").getPath();
            fullPath = folder + File.separator + name;
            Log.e("fullPath", fullPath);

            input = this.getContentResolver().openInputStream(uri);
            output = new FileOutputStream(fullPath);

            byte[] buffer = new byte[4 * 1024];
            int read;

            // Copies in 4 KB chunks until read returns no bytes.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }

            output.close();
            input.close();

        } catch (Exception e) {

            e.printStackTrace();
            // Any failure, including one during the copy, replaces the path with the empty result.
            // Each close is tried on its own and its exception ignored, because any of these may
            // be null or already closed.
            fullPath = result;
            try {
                cursor.close();
            } catch (Exception closeException1) {
            }
            try {
                input.close();
            } catch (Exception closeException1) {
            }
            try {
                output.close();
            } catch (Exception closeException1) {
            }
        }
        return fullPath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_zip);
        TextView notepadFolder = (TextView) findViewById(R.id.notepadFolder);
        TextView numberOfPhotos = (TextView) findViewById(R.id.numberOfPhotos);
        Button okButton = (Button) findViewById(R.id.okButton);
        Button cancelButton = (Button) findViewById(R.id.cancelButton);

        final String zipPath = getImportedZipPath();
        notepadFolder.setText(ImageUtil.fileName(zipPath));

        // The notebook is unzipped inside the notebooks root, which a fresh install lacks.
        new ContentHelper(this).init();
        final BackupRestorer bak = new BackupRestorer(this);
        // -1 marks a zip that cannot be imported; otherwise the count is appended to the
        // number_of_photos text, e.g. 12 shows that text followed by 12.
        int photos = bak.extractDatabaseToDbDir(zipPath);
        if (photos == -1) {
            numberOfPhotos.setText(R.string.impossible_to_import_notebook);
        } else {
            numberOfPhotos.setText(getString(R.string.number_of_photos) + String.valueOf(photos));
        }

        final Context activity = this;

        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On success MainActivity is started, and onStop then finishes this activity.
                boolean result = bak.restoreBackup(zipPath);
                if (result) {
                    Toast.makeText(activity, R.string.new_notebook_imported, Toast.LENGTH_LONG).show();
                    Intent myIntent = new Intent(getApplicationContext(), MainActivity.class);
                    startActivity(myIntent);
                } else {
                    Toast.makeText(activity, getString(R.string.impossible_to_import_notebook) + zipPath, Toast.LENGTH_LONG).show();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        finish();
    }
}
