/*
 * Notified once sign-in succeeds and DriveSignIn's driveSync is ready.
 */
package app.drive;

public interface SignInListener {
    public void onSignedIn();
}
