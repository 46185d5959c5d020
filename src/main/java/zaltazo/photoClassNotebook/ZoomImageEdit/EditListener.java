package zaltazo.photoClassNotebook.ZoomImageEdit;

/**
 * onEdited is called by CropOverlay when a selection is released, and by SketchEditor when a
 * stroke starts and after undo.
 */
public interface EditListener {
    /**
     * This function will call after edit the bitmap
     */
    void onEdited();

    /**
     * Reports a horizontal swipe in zoom mode.
     * @param direction 1 for the next image, -1 for the previous one
     */
    void onSwipe(int direction);
}
