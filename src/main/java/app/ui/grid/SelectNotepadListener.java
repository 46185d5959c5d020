/*
 * mode holds either the adapter's mode for a plain tap or 1 from the remove icon.
 */
package app.ui.grid;

public interface SelectNotepadListener {
    void onSelection(int mode, int notepadId, String notepadName);
}
