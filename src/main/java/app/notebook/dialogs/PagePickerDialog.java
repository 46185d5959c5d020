/*
 * Lets the user jump to a notebook page using a NumberPicker in an OK/Cancel dialog. Picker value
 * 0 is the cover and value i+1 is photo i, labelled with its number and formatted date. OK reports
 * the picker's value through PageSelectListener, and the Cancel button calls CancelListener.
 */
package app.notebook.dialogs;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

import app.notebook.storage.PhotoList;
import app.util.DateUtil;

import java.util.ArrayList;

public class PagePickerDialog {

    private final Context context;
    private final PhotoList notebook;
    private PageSelectListener pageSelectListener = null;
    private CancelListener cancelListener = null;

    public PagePickerDialog (Context context, PhotoList notebook) {
        this.context = context;
        this.notebook = notebook;
    }

    public void setCancelListener (CancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public void setPageSelectListener (PageSelectListener pageSelectListener) {
        this.pageSelectListener = pageSelectListener;
    }

    public interface PageSelectListener {
        void onPageSelected(int selectedPage);
    }

    public interface CancelListener {
        void onCancel();
    }

    public void showPagePicker (int currentPage) {

        final NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        // The maximum equals the photo count because value 0 is the cover. For example, 5 photos
        // give values 0 to 5.
        picker.setMaxValue(notebook.getCount());
        // currentPage uses the same numbering as the result, with the cover at 0 and photo i at
        // i+1.
        picker.setValue(currentPage);
        // Blocking descendant focus keeps the picker's inner text field from taking focus. The
        // value then changes by scrolling instead of typing.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        // create date display values
        ArrayList<String> displayValues = new ArrayList<String>();
        displayValues.add(context.getString(R.string.cover));
        // This builds one label per picker value: the cover label first, then one per photo. For
        // example, value 2 shows "2  (date)" for photo index 1, giving getCount()+1 labels to
        // match the range.
        for (int i = 0; i < notebook.getCount(); i++) {
            displayValues.add(String.valueOf(i+1) + "  (" + DateUtil.formatDate(notebook.getPhotoDate(i)) + ")");
        }

        picker.setDisplayedValues(displayValues.toArray(new String[0]));

        FrameLayout parent = new FrameLayout(context);
        // The FrameLayout keeps the picker at its own size and centred instead of stretched across
        // the dialog.
        parent.addView(picker, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        androidx.appcompat.app.AlertDialog.Builder dialogBox = new androidx.appcompat.app.AlertDialog.Builder(context);
        dialogBox.setView(parent);

        dialogBox.setTitle(context.getString(R.string.goto_page));

        dialogBox.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                if (pageSelectListener != null) {
                    pageSelectListener.onPageSelected(picker.getValue());
                }
            }
        });

        // Only the buttons are wired. Back or an outside touch closes the dialog without calling
        // either listener.
        dialogBox.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                if (cancelListener != null) {
                    cancelListener.onCancel();
                }
            }
        });

        dialogBox.show();

    }


}
