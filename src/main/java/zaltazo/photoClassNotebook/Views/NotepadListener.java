package zaltazo.photoClassNotebook.Views;

/**
 * Callbacks for changes to the note text and for clearing it.
 */
public interface NotepadListener {
    void onNoteChanged(String text);
    void onNoteCleared();
}
