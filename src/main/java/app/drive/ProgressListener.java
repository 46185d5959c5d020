/*
 * Receives backup progress: notepad name, 1-based page index, page count.
 */
package app.drive;

public interface ProgressListener {
    public void onProgress(String notepad, int current, int total);
}
