/*
 * Receives the failure text when a Google sign-in does not succeed.
 */
package app.drive;

public interface ErrorListener {
    public void onError(String errorCode);
}
