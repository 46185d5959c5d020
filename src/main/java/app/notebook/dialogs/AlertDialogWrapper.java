/*
 * Wraps an appcompat AlertDialog.Builder. The setters forward message, title and button settings
 * to one shared builder, and showImmersive builds the dialog, shows it and applies the app's
 * system UI flags from AppConfig to its decor view.
 */
package app.notebook.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.WindowManager;

import config.AppConfig;

// shows the alert dialog not focusable until the system UI visibility flags have been applied

public class AlertDialogWrapper {

    /**
     * Collects every setting until showImmersive; each call there creates a new dialog from it.
     */
    androidx.appcompat.app.AlertDialog.Builder builder;

    public AlertDialogWrapper (Context parentView) {
        builder = new androidx.appcompat.app.AlertDialog.Builder(parentView);
    }

    public void setMessage (int resourceId) {
        builder.setMessage(resourceId);
    }

    public void setPositiveButton (int resourceId, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(resourceId,listener);
    }

    public void setNegativeButton (int resourceId, DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(resourceId,listener);
    }

    public void setTitle (String title) {
        builder.setTitle(title);
    }

    public void showImmersive () {
        Dialog dialog = builder.create();
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(AppConfig.systemUiFlags);
        // Clearing the flag only after the decor view is set lets the shown dialog take focus and
        // key input again.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

}
