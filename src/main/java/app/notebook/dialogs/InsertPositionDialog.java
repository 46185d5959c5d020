/*
 * Asks where photos should be inserted and reports a numeric code through ChoiceListener. The
 * field choice selects the menu: 0 asks one or multiple photos only when multiplePhotos is set, 1
 * and 2 offer a spot relative to this page or the notebook end, and 3 offers all three spots. When
 * there is nothing to ask, show reports 0 at once and opens no dialog.
 */
package app.notebook.dialogs;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;

public class InsertPositionDialog {

public interface ChoiceListener {
    void onChoice(int choice);
    void onCancel();
}

    Context context;
    /**
     * This is the menu selector read by show, not the result. Values 0 to 3 pick a menu, and any
     * other value builds no menu, so show reports 0.
     */
    int choice;
    String title;
    /**
     * Only case 0 reads this, and it unboxes the value, so it must not be set to null.
     */
    Boolean multiplePhotos;
    ChoiceListener choiceListener = null;

    public InsertPositionDialog (Context context) {
        choice = 0;
        title = "";
        multiplePhotos = false;
        this.context = context;
    }

    public void setChoice (int choice) {
        this.choice = choice;
    }

    public void setListener (ChoiceListener choiceListener) {
        this.choiceListener = choiceListener;
    }

    public void setMultiplePhotos (Boolean multiplePhotos) {
        this.multiplePhotos = multiplePhotos;
    }

    public void setTitle (String title) {
        this.title = title;
    }

    public void show () {

        ArrayList<String> menu = new ArrayList<>();
        ArrayList<Integer> choices = new ArrayList<>();

        // reported choices: 0 at the end / one photo, 1 inside this page, 2 after this page, 4 multiple photos
        switch (choice) {

            case 0:
                // With a single photo there is nothing to ask, so the listener gets 0 at once and
                // no dialog appears.
                if (!multiplePhotos) {
                    if (choiceListener != null) {
                        choiceListener.onChoice(0);
                    }
                    return;
                }
                menu.add(context.getString(R.string.insert_one_photo));
                menu.add(context.getString(R.string.insert_multiple_photos));
                choices.add(0);
                // Codes need not follow item order. Tapping the second item, position 1, reports
                // choices.get(1) = 4.
                choices.add(4);
                break;

            case 1:
                menu.add(context.getString(R.string.inside_this_page));
                menu.add(context.getString(R.string.at_the_end_of_the_notebook));
                choices.add(1);
                // Here position 0 reports 1 and position 1 reports 0, so the end-of-notebook
                // option keeps code 0 in every menu.
                choices.add(0);
                break;

            case 2:
                menu.add(context.getString(R.string.after_this_page));
                menu.add(context.getString(R.string.at_the_end_of_the_notebook));
                choices.add(2);
                choices.add(0);
                break;

            case 3:
                menu.add(context.getString(R.string.inside_this_page));
                menu.add(context.getString(R.string.after_this_page));
                menu.add(context.getString(R.string.at_the_end_of_the_notebook));
                choices.add(1);
                choices.add(2);
                choices.add(0);
                break;

            default:
                break;
        }

        // Only an unknown choice value gets here, because the default branch adds no items.
        if (menu.size() == 0) {
            if (choiceListener != null) {
                choiceListener.onChoice(0);
            }
            return;
        }

        CharSequence[] menuSeq = menu.toArray(new CharSequence[menu.size()]);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        if (!title.equals("")) builder.setTitle(title);

        builder.setItems(menuSeq, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                if (choiceListener != null) {
                    choiceListener.onChoice(choices.get(item));
                }

            }
        });

        // Back or an outside touch reports onCancel instead of a choice.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {

                if (choiceListener != null) {
                    choiceListener.onCancel();
                }
              }
            });

        builder.show();

    }

}
