/*
 * Shows a fixed three-item notebook menu, with settings, share and delete labels from string
 * resources. It reports the tapped item's code 0, 1 or 2 through MenuListener, or calls onCancel
 * when the dialog is cancelled. Nothing in this class besides the constructor assigns title, so it
 * stays empty and the dialog shows none.
 */
package app.notebook.dialogs;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class NotebookMenuDialog {

public interface MenuListener {
    void onChoice(int choice);
    void onCancel();
}

    Context context;
    String title;
    MenuListener listener = null;

    public NotebookMenuDialog (Context context) {
        title = "";
        this.context = context;
    }

    public void setListener (MenuListener listener) {
        this.listener = listener;
    }

    public void show () {

        ArrayList<String> menu = new ArrayList<String>();
        // This list runs parallel to menu: choices.get(i) is the code for item i, so the two lists
        // must be filled in the same order.
        ArrayList<Integer> choices = new ArrayList<Integer>();

        menu.add(context.getString(R.string.settings_notepad));
        menu.add(context.getString(R.string.share_notebook));
        menu.add(context.getString(R.string.delete_notebook));
        choices.add(0);
        choices.add(1);
        choices.add(2);

        if (menu.size() == 0) {
            if (listener != null) {
                listener.onChoice(1);
            }
            return;
        }

        CharSequence[] menuSeq = menu.toArray(new CharSequence[menu.size()]);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        if (!title.equals("")) {
            builder.setTitle(title);
        }

        builder.setItems(menuSeq, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (listener != null) {
                    // The item position is mapped through choices. Tapping the third item,
                    // position 2, reports 2.
                    listener.onChoice(choices.get(item));
                }
            }
        });

        // Cancelling reports onCancel and no choice.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        builder.show();

    }
}
