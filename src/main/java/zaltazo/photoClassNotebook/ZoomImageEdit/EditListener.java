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
     * Reports a state change.
     * @param state the new state
     */
    void onStateChanged(int state);
}
