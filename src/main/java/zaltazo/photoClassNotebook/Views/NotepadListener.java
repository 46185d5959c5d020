package zaltazo.photoClassNotebook.Views;

/**
 * Callbacks for changes to the note text and for cancelling the edit.
 */
public interface NotepadListener {
    void onNoteChanged(String text);
    void onNoteCancelled();
}
