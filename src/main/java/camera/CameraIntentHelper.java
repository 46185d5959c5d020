/*
 * Starts an external camera app that writes its picture into a fixed temp.jpg in the app's
 * external DCIM files folder. The file is exposed as a FileProvider content URI, every activity
 * able to handle the capture intent is granted read and write access to it, and the result returns
 * to the activity's onActivityResult with request code 1.
 */
package camera;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.List;

public class CameraIntentHelper {

    private final Activity activity;

    public CameraIntentHelper(Activity act) {
        this.activity = act;
    }

    private File createTempFile() {
        final File photoPath = new File(activity.getApplicationContext()
                .getExternalFilesDir(Environment.DIRECTORY_DCIM), "/");
        // Every capture targets the same file name, so each new photo replaces the previous one.
        File file = new File(photoPath + File.separator + "temp.jpg");
        try {
            // createNewFile does nothing when the file already exists; failures are only printed
            // and the File object is returned anyway.
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return file;
    }

    public void launchCamera() {
        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Nothing happens when no installed activity handles ACTION_IMAGE_CAPTURE.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            Uri tempURI;
            File temp;

            try {
                temp = createTempFile();
                if (temp == null) {
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }

            // The authority must match the provider declared for the app, otherwise getUriForFile
            // throws.
            tempURI = FileProvider.getUriForFile(
                    activity.getApplicationContext(),
                    "zaltazo.photoClassNotebook.provider",
                    temp);
            try {
                List<ResolveInfo> resInfoList =
                        activity.getApplicationContext()
                                .getPackageManager()
                                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                // let every camera app write the captured image into the shared file
                for (ResolveInfo resolveInfo : resInfoList) {
                    String packageName = resolveInfo.activityInfo.packageName;
                    activity.getApplicationContext()
                            .grantUriPermission(packageName, tempURI,
                                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                            | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempURI);
            // Request code 1 is what identifies this capture in onActivityResult.
            activity.startActivityForResult(intent, 1);
        }
    }
}
