/*
 * Saves, resets and reads one notepad's last viewed page as an int in the private "last_page"
 * preferences, under a key built from the notepad id. Every call swallows exceptions, and load()
 * falls back to -1.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the last page viewed in a notepad, keyed by notepadId.
 */
public class LastPageStore {

    Context context;
    /**
     * The constructor appends the id, so notepad 7 uses the key "notepadId7".
     */
    String key = "notepadId";

    public LastPageStore(Context context, int notepadId) {
        this.context = context;
        key += String.valueOf(notepadId);
    }

    public void save(int position) {
        try {
            SharedPreferences sp = this.context.getSharedPreferences("last_page", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putInt(key, position);
            spEditor.apply();
        } catch (Exception e) {
        }
    }

    /**
     * Writes -1 rather than removing the key, so load() returns the same -1 as for a notepad that
     * was never saved.
     */
    public void clear() {
        //Reset the stored page
        try {
            SharedPreferences sp = this.context.getSharedPreferences("last_page", Context.MODE_PRIVATE);
            SharedPreferences.Editor spEditor = sp.edit();
            spEditor.putInt(key, -1);
            spEditor.apply();
        } catch (Exception e) {
        }
    }

    public int load() {
        try {
            SharedPreferences sp = this.context.getSharedPreferences("last_page", Context.MODE_PRIVATE);
            return sp.getInt(key, -1);
        } catch (Exception e) {
        }
        return -1;
    }


}
