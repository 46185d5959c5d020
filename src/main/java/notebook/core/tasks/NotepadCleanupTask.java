/*
 * Clears the deleted notepad's stored last-opened page off the main thread; the caller builds the
 * task with the notepad id and starts it with execute().
 */
package notebook.core.tasks;

import app.prefs.LastPageStore;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs after a notepad is deleted: forgets the page it was last opened on.
 */
public class NotepadCleanupTask extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final int notepadId;

    public NotepadCleanupTask(Context context, int notepadId) {
        // Holding the application context lets the task finish after the starting activity is
        // gone, without keeping that activity in memory.
        this.context = context.getApplicationContext();
        this.notepadId = notepadId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        new LastPageStore(context, notepadId).clear();
        return null;
    }
}
