/*
 * Callback for NotepadGridAdapter taps; id -1000 with an empty name means the add item.
 */
package app.ui.grid;

public interface NotepadGridListener {
    void onNotepadClick(int notepadId, String notepadName);
    void onNotepadLongClick();
}
