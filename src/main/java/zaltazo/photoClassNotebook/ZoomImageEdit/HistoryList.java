/*
 * Appends freely below capacity (ten by default); once full, each add drops the element at index
 * 1, keeping index 0, then appends.
 */
package zaltazo.photoClassNotebook.ZoomImageEdit;

import java.util.ArrayList;

public class HistoryList<E> extends ArrayList<E> {
    private int capacity = 10;

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    @Override
    public boolean add(E e) {
        if (size() < capacity) return super.add(e);
        else {
            super.remove(1);
            return super.add(e);
        }
    }
}
