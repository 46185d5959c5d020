/*
 * Holds app-wide settings as static fields: UI flags, the notepad color palette with matching
 * cover, mask and icon drawables, sound and vibration switches, and the on-disk folder for each
 * notepad. Vibration and the Drive root URL live in the private "config" preferences file.
 * vibration starts as true and reflects the saved value only after loadVibration has run.
 */
package config;

import zaltazo.photoClassNotebook.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Environment;

import com.google.api.services.drive.Drive;

import java.io.File;

public class AppConfig {
    public static int systemUiFlags = 4871;

    /**
     * Twelve colors, each lined up by index with the same position in coverImages, maskImages,
     * iconCovers and iconMasks, so a new color needs an entry at the same position in all five
     * arrays.
     */
    public static final int[] notepadColors = {
            0xFF0000FF, Color.GRAY, 0xFF00FF00, 0xFFFF0000,
            Color.rgb(252, 143, 20), Color.rgb(244, 89, 204),
            0xFFFFFF00, Color.rgb(12, 53, 153), Color.rgb(37, 130, 36),
            0xFF00FFFF, Color.rgb(255, 200, 0), Color.rgb(128, 0, 128),
    };

    public static final int[] coverImages = {
            R.drawable.cover_notepad_blue, R.drawable.cover_notepad_gray,
            R.drawable.cover_notepad_green, R.drawable.cover_notepad_red,
            R.drawable.cover_notepad_orange, R.drawable.cover_notepad_pink,
            R.drawable.cover_notepad_yellow, R.drawable.cover_notepad_dark_blue,
            R.drawable.cover_notepad_dark_green, R.drawable.cover_notepad_cyan,
            R.drawable.cover_notepad_gold, R.drawable.cover_notepad_purple,
    };
    public static final int[] maskImages = {
            R.drawable.notepad_mask_blue, R.drawable.notepad_mask_gray,
            R.drawable.notepad_mask_green, R.drawable.notepad_mask_red,
            R.drawable.notepad_mask_orange, R.drawable.notepad_mask_pink,
            R.drawable.notepad_mask_yellow, R.drawable.notepad_mask_dark_blue,
            R.drawable.notepad_mask_dark_green, R.drawable.notepad_mask_cyan,
            R.drawable.notepad_mask_gold, R.drawable.notepad_mask_purple,
    };
    public static final int[] iconCovers = {
            R.drawable.icon_cover_notepad_blue, R.drawable.icon_cover_notepad_gray,
            R.drawable.icon_cover_notepad_green, R.drawable.icon_cover_notepad_red,
            R.drawable.icon_cover_notepad_orange, R.drawable.icon_cover_notepad_pink,
            R.drawable.icon_cover_notepad_yellow, R.drawable.icon_cover_notepad_dark_blue,
            R.drawable.icon_cover_notepad_dark_green, R.drawable.icon_cover_notepad_cyan,
            R.drawable.icon_cover_notepad_gold, R.drawable.icon_cover_notepad_purple,
    };
    public static final int[] iconMasks = {
            R.drawable.icon_notepad_mask_blue, R.drawable.icon_notepad_mask_gray,
            R.drawable.icon_notepad_mask_green, R.drawable.icon_notepad_mask_red,
            R.drawable.icon_notepad_mask_orange, R.drawable.icon_notepad_mask_pink,
            R.drawable.icon_notepad_mask_yellow, R.drawable.icon_notepad_mask_dark_blue,
            R.drawable.icon_notepad_mask_dark_green, R.drawable.icon_notepad_mask_cyan,
            R.drawable.icon_notepad_mask_gold, R.drawable.icon_notepad_mask_purple,
    };

    /**
     * Not persisted here, unlike vibration, so it starts as true whenever the class loads.
     */
    public static boolean soundEnabled = true;

    public static boolean vibration = true;

    public static String getNotepadPath(String notepad) {
        String path;
        // The name is appended as is, so a / in it would add a folder level;
        // NotepadDatabase.sanitizeName removes / and \ from new names.
        path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + File.separator + "notepads" + File.separator + notepad;
        return path;
    }

    public static void loadVibration(Context context) {
        // Mode 0 is Context.MODE_PRIVATE; a missing key defaults to true.
        SharedPreferences preferences = context.getSharedPreferences("config", 0);
        vibration = preferences.getBoolean("vibration", true);
    }

    public static void saveVibration(Context context, Boolean newValue) {
        // The static field changes at once, while apply writes the preference to disk
        // asynchronously.
        vibration = newValue;

        SharedPreferences preferences = context.getSharedPreferences("config", 0);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("vibration", newValue);
        editor.apply();
    }

    public static String loadDriveRootUrl(Context context) {
        // Same "config" file; unset means the Drive client's own root URL.
        SharedPreferences preferences = context.getSharedPreferences("config", 0);
        return preferences.getString("driveRootUrl", Drive.DEFAULT_ROOT_URL);
    }
}
