/*
 * Callbacks from the notebook slider and its pages to the hosting screen, including whether the
 * current page is editable.
 */
package zaltazo.photoClassNotebook.PageSlider;

import java.util.ArrayList;

public interface PageSliderListener {
     void onEditRequested();

    void onDateClicked();

    void onPhotoClicked(ArrayList<String> paths, int position);

    void onFolderClicked();

    void onMenuRequested();

    void onEditableChanged(Boolean editable);
}
