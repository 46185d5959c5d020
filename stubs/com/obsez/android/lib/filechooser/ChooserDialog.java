// Stand-in for the file-chooser dialog that MainActivity builds (activity, filter, start folder, row layout,
// strings, listener, build, show). It browses folders from the start folder, lists sub-folders and the
// files with the given extension, and gives the chosen file to the listener.
package com.obsez.android.lib.filechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import zaltazo.photoClassNotebook.R;

/**
 * Browses folders from the start folder, lists the parent (".."), the sub-folders and the files
 * with the extension, and gives the chosen file, or in folder mode the shown folder, to the
 * listener; build must run before show. In this stub the setters, build and show return nothing,
 * unlike the library's ChooserDialog, whose with… methods, build and show return the dialog so
 * that the calls can be chained.
 */
public class ChooserDialog {

    /** Told the chosen file: its path and the File. */
    public interface Result {
        void onChoosePath(String path, File pathFile);
    }

    private Activity activity;
    private boolean folderMode;
    private boolean showHidden;
    private String extension;
    private String startFolder;
    private int itemLayout;
    private int titleId;
    private int chooseId;
    private int cancelId;
    private Result listener;
    private AlertDialog dialog;
    private ArrayAdapter<File> adapter;
    private File folder;

    public void with(Activity activity) {
        this.activity = activity;
    }

    /**
     * folderMode: a folder is chosen (with the choose button) instead of a file; showHidden: entries
     * whose names start with a dot are listed; extension: the files listed, e.g. "class" for *.class.
     */
    public void withFilter(boolean folderMode, boolean showHidden, String extension) {
        this.folderMode = folderMode;
        this.showHidden = showHidden;
        this.extension = extension;
    }

    public void withStartFile(String startFolder) {
        this.startFolder = startFolder;
    }

    public void withRowLayoutView(int itemLayout) {
        this.itemLayout = itemLayout;
    }

    /** The dialog's title, its choose button (folder mode) and its cancel button. */
    public void withResources(int titleId, int chooseId, int cancelId) {
        this.titleId = titleId;
        this.chooseId = chooseId;
        this.cancelId = cancelId;
    }

    public void withChosenListener(Result listener) {
        this.listener = listener;
    }

    public void build() {
        adapter = new ArrayAdapter<File>(activity, itemLayout) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView != null ? convertView
                        : activity.getLayoutInflater().inflate(itemLayout, parent, false);
                File file = getItem(position);
                String name = file.equals(folder.getParentFile()) ? ".." : file.getName();
                ((TextView) row.findViewById(R.id.fileDialogItemName)).setText(file.isDirectory() ? name + "/" : name);
                return row;
            }
        };
        ListView list = new ListView(activity);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File file = adapter.getItem(position);
                if (file.isDirectory()) {
                    showFolder(file);
                } else {
                    dialog.dismiss();
                    listener.onChoosePath(file.getPath(), file);
                }
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setView(list)
                .setNegativeButton(cancelId, null);
        if (folderMode) {
            builder.setPositiveButton(chooseId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    listener.onChoosePath(folder.getPath(), folder);
                }
            });
        }
        dialog = builder.create();
        showFolder(new File(startFolder));
    }

    public void show() {
        dialog.show();
    }

    /** Lists a folder: its parent (".."), then its sub-folders, then its matching files, by name. */
    private void showFolder(File dir) {
        folder = dir;
        ArrayList<File> entries = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                boolean matches = file.isDirectory() || !folderMode && (extension == null || extension.isEmpty()
                        || file.getName().toLowerCase().endsWith("." + extension.toLowerCase()));
                if (matches && (showHidden || !file.getName().startsWith("."))) {
                    entries.add(file);
                }
            }
        }
        entries.sort(new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                if (a.isDirectory() != b.isDirectory()) {
                    return a.isDirectory() ? -1 : 1;
                }
                return a.getName().compareToIgnoreCase(b.getName());
            }
        });
        if (dir.getParentFile() != null) {
            entries.add(0, dir.getParentFile());
        }
        adapter.clear();
        adapter.addAll(entries);
    }
}
