/*
 * Signs the user in with a Google account limited to the drive.file scope and, on success, builds
 * a Drive client and wraps it in a DriveSync. startSignIn launches the sign-in screen with request
 * code 1, and the activity must pass the returned Intent to handleSignInResult. The outcome goes
 * to the listeners given to setListeners: driveSync is set and onSignedIn fires only after a
 * successful result, while a failure goes to onError.
 */
package app.drive;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.util.Collections;

import config.AppConfig;

public class DriveSignIn {
    private static final String TAG = "ContentValues";

    private final Activity activity;
    private SignInListener signInListener;
    private ErrorListener errorListener;
    /**
     * Stays null until handleSignInResult succeeds; each successful result replaces it with a new
     * DriveSync bound to the newly signed-in account.
     */
    public DriveSync driveSync;

    public DriveSignIn(Activity context) {
        this.activity = context;
    }

    private void requestSignIn() {
        Log.e(TAG, "Requesting sign-in");
        GoogleSignInOptions.Builder signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        signInOptions.requestEmail();
        signInOptions.requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"));
        GoogleSignInOptions googleSignInOptions = signInOptions.build();
        GoogleSignInClient client = GoogleSignIn.getClient(activity, googleSignInOptions);
        // The result comes back to the activity's onActivityResult under request code 1, which has
        // to be forwarded to handleSignInResult.
        activity.startActivityForResult(client.getSignInIntent(), 1);
    }

    public void startSignIn() {
        requestSignIn();
    }

    public void handleSignInResult(Intent result) {
        // Exactly one of the two listeners attached below runs once the task resolves; Task
        // callbacks added without an executor run on the main thread, which is why the Toast can
        // be shown directly.
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result);
        task.addOnSuccessListener(new OnSuccessListener<GoogleSignInAccount>() {
            @Override
            public void onSuccess(GoogleSignInAccount googleAccount) {
                Toast.makeText(activity.getApplicationContext(), "Signed in as " + googleAccount.getEmail(),
                        Toast.LENGTH_SHORT).show();
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(
                        activity, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                // Binding the signed-in account tells the credential whose token to fetch for
                // Drive requests.
                credential.setSelectedAccount(googleAccount.getAccount());
                Drive googleDriveService =
                        new Drive.Builder(
                                AndroidHttp.newCompatibleTransport(),
                                new GsonFactory(),
                                credential)
                                .setApplicationName("Class Notebooks Free")
                                .setRootUrl(AppConfig.loadDriveRootUrl(activity))
                                .build();
                driveSync = new DriveSync(googleDriveService);
                // The listener field is read when the result arrives, not when handleSignInResult
                // is called; a null listener just skips notification.
                if(signInListener != null) {
                    signInListener.onSignedIn();
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                if(errorListener != null) {
                    // Only the exception's string form reaches the listener; the stack trace goes
                    // to the log.
                    errorListener.onError(e.toString());
                }
                Log.e(TAG, "Unable to sign in.", e);
            }
        });
    }

    public void setListeners(SignInListener signInListener, ErrorListener errorListener) {
        this.signInListener = signInListener;
        this.errorListener = errorListener;
    }
}
