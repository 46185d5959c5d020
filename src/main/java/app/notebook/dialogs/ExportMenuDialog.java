/*
 * Shows a list dialog of three export formats and reports the pick through ExportFormatListener as
 * code 0, 1 or 2, or calls onCancel when the dialog is cancelled. The caller sets the listener and
 * an optional title before calling show. With no listener, taps and cancels do nothing.
 */
package app.notebook.dialogs;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class ExportMenuDialog {

public interface ExportFormatListener {
    void onChoice(int choice);
    void onCancel();
}

    Context context;
    String title;
    ExportFormatListener listener = null;

    public ExportMenuDialog (Context context) {
        title = "";
        this.context = context;
    }

    public void setListener (ExportFormatListener listener) {
        this.listener = listener;
    }

    public void setTitle (String title) {
        this.title = title;
    }

    public void show () {

        ArrayList<String> menu = new ArrayList<>();
        // This list runs parallel to menu: choices.get(i) is the code reported for item i, so both
        // lists must be filled in the same order.
        ArrayList<Integer> choices = new ArrayList<>();

        menu.add(context.getString(R.string.only_photos));
        menu.add(context.getString(R.string.as_pdf));
        menu.add(context.getString(R.string.as_zip));
        choices.add(0);
        choices.add(1);
        choices.add(2);

        if (menu.size() == 0) {
            if (listener != null) {
                listener.onChoice(0);
            }
            return;
        }

        CharSequence[] menuSeq = menu.toArray(new CharSequence[menu.size()]);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        // The default empty title leaves the dialog without one.
        if (!title.equals("")) {
            builder.setTitle(title);
        }

        builder.setItems(menuSeq, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (listener != null) {
                    // The click gives the item position, and choices turns it into the reported
                    // code. Here the two are equal, so the second item reports 1.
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
