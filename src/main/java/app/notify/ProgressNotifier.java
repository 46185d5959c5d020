/*
 * Shows one ongoing progress notification with id 314 and keeps updating it. show() gets the
 * NotificationManager, on Android O and later creates a low-importance channel, builds the
 * notification from the current text and icon, and posts it. updateProgress() then reposts the
 * same builder with new content text, and cancel() removes it. setText() and setIcon() only take
 * effect if called before show(), because their values are read when the builder is made. Any
 * caught exception clears the enabled flag, which silences later updates and cancels until show()
 * runs again.
 */
package app.notify;

import zaltazo.photoClassNotebook.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class ProgressNotifier {
    NotificationManager manager;
    String text = "";
    int icon = R.drawable.main_icon;
    Context context;
    /**
     * Cleared by any caught exception and set again only by show().
     */
    boolean enabled = true;

    NotificationCompat.Builder builder;

    public ProgressNotifier(Context context) {
        this.context = context;
    }

    public void show() {
        enabled = true;
        try {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = context.getString(R.string.app_name);
                String description = context.getString(R.string.app_name);
                int importance = NotificationManager.IMPORTANCE_LOW;
                String CHANNEL_ID = "3000";
                NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.BLUE);
                manager.createNotificationChannel(mChannel);
                builder = new NotificationCompat.Builder(this.context, CHANNEL_ID)
                        .setContentTitle(text)
                        .setSmallIcon(icon);
            } else {
                builder = new NotificationCompat.Builder(this.context, "ClassNotebooks")
                        .setContentTitle(text)
                        .setSmallIcon(icon);
            }

            // Tapping the notification relaunches the class of the context given to the
            // constructor. CLEAR_TOP with SINGLE_TOP brings an existing instance forward instead
            // of stacking a new one.
            Intent returnIntent = new Intent(context, this.context.getClass());
            returnIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent intent = PendingIntent.getActivity(context, 0,
                    returnIntent, 0);
            builder.setContentIntent(intent);
            manager.notify(314, builder.build());
        } catch (Exception ex) {
            enabled = false; //Ignore notifications after a failure
        }
    }

    public void cancel() {
        if (!enabled) return;
        try {
            manager.cancel(314);
        }catch (Exception ex){
            enabled = false;
        }
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setText(int text){
        this.text = context.getString(text);
    }

    /**
     * Content text is the label, three spaces, then pos/max, so "Saving", 3, 10 gives "Saving
     * 3/10". If this is called before show(), builder is null, the exception is caught, and
     * updates stay off until show().
     */
    public void updateProgress(String text, int pos, int max) {
        if (!enabled) return; //Keep quiet if errors previously raised
        try {
            builder.setContentText(text + "   " + String.valueOf(pos) + "/" + String.valueOf(max));
            manager.notify(314, builder.build());
        }catch (Exception ex){
            enabled = false;
        }
    }
}
