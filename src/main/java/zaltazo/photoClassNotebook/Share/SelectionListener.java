/*
 * Callback that receives the number of currently checked items.
 */
package zaltazo.photoClassNotebook.Share;

public interface SelectionListener {
    void onCountChanged(int count);
}
