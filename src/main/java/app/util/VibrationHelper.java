/*
 * Gives a 30 ms vibration through the system Vibrator. It returns early when the setting is off or
 * no vibrator service exists, and uses VibrationEffect on Android O and later, the plain duration
 * call before that.
 */
package app.util;

import config.AppConfig;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * Short haptic feedback that honours the vibration setting.
 */
public class VibrationHelper {

    private final Context context;

    public VibrationHelper(Context context) {
        this.context = context;
    }

    /**
     * Vibrates for 30 ms, only while AppConfig.vibration is on.
     */
    public void vibrate() {
        // The setting is read on every call, so turning it off takes effect immediately.
        if (!AppConfig.vibration) return;
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(30, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(30);
        }
    }
}
