/*
 * Callback through which FloatButtonMenu reports the view id of a tapped sub button.
 */
package zaltazo.photoClassNotebook.FloatButtonMenu;

public interface FloatButtonClickListener {
    void onFloatButtonClick(int id);
}
