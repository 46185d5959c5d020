/*
 * Receives restore progress, each restored page's data and each notepad's stored colour from
 * DriveSync.
 */
package app.drive;

public interface RestoreListener {
    public void onFileProgress(String notepad, int current, int total);
    public void onPageRestored(int nid, String orderId, String photoDate, String photoPath, String drawPath, String notes);
    public void onNotepadColor(int nid, String color);
}
