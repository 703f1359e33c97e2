/*
 * Gets the indices a DraggableGridView child is moved from and to.
 */
package dalnotro.moviemaker.views;

public interface OnRearrangeListener {
    void onRearrange(int oldIndex, int newIndex);
}
